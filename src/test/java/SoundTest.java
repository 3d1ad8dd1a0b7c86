import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SoundTest {
    @Test
    void theChoiceFlipsIsStoredAndReadBackAtTheNextStart() throws Exception {
        Game.mainMenu();
        assertEquals(1, Game.num("soundOn"));
        Game.choose(4);
        assertEquals(0, Game.num("soundOn"));
        RecordStore para = RecordStore.openRecordStore("para", false);
        assertEquals(0, para.getRecord(1)[0] & 1);
        para.closeRecordStore();

        MIDMain.game.hideNotify();
        Game.waitFor(() -> Game.num("threadStopped") == 1);
        // a new launch starts with no canvas
        MIDMain.game = null;
        Method startApp = MIDMain.class.getDeclaredMethod("startApp");
        startApp.invoke(Game.get("midlet"));
        // The emulator shows the new canvas before it hides the old one, and the paused flag is
        // shared, so the new canvas is shown once more, as when the phone returns to it.
        Game.waitFor(() -> MIDMain.display.getCurrent() == MIDMain.game);
        Game.pause(500);
        MIDMain.game.showNotify();
        Game.waitFor(() -> BattleCanvas.screenMode == 3);
        assertEquals(0, Game.num("soundOn"));
    }
}
