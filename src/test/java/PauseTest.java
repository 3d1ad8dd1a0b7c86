import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PauseTest {
    @Test
    void hideNotifyStopsTheLoopAndShowNotifyStartsANewOne() {
        Game.mainMenu();
        MIDMain.game.hideNotify();
        Game.waitFor(() -> Game.num("threadStopped") == 1);
        int frames = Game.num("frameCounter");
        Game.pause(500);
        assertEquals(frames, Game.num("frameCounter"));
        MIDMain.game.showNotify();
        Game.waitFor(() -> Game.num("frameCounter") > frames);
        assertEquals(0, Game.num("threadStopped"));
    }
}
