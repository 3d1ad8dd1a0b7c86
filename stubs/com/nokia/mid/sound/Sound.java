// Stand-in for the Nokia UI API's Sound, the phone's speaker: it keeps the tune it was given and
// whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    private byte[] tune;
    private boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        tune = data;
        playing = false;
    }

    public void play(int loop) {
        playing = tune != null;
    }

    public void stop() {
        playing = false;
    }
}
