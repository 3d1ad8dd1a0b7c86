/*
 * hideNotify must stop the game loop: threadStopped becomes 1 and frameCounter stays still for 500
 * ms. After startApp is run by reflection and showNotify is called, frames resume on the same
 * canvas, still in battle mode on day 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PauseTest {
    @Test
    void hideNotifyStopsTheLoopAndShowNotifyStartsANewOne() throws Exception {
        Game.mainMenu();
        // Slot 0 is slot A.
        Game.save(0, 0, 0, 2, 0, Game.unit(1, 0, 1, 4), Game.unit(55, 1, 6, 4));
        Game.load(0);
        BattleCanvas canvas = MIDMain.game;
        canvas.hideNotify();
        Game.waitFor(() -> Game.num("threadStopped") == 1);
        int frames = Game.num("frameCounter");
        Game.pause(500);
        assertEquals(frames, Game.num("frameCounter"));
        // the platform resumes the MIDlet: startApp again, then the canvas is shown
        MIDMain.class.getDeclaredMethod("startApp").invoke(Game.get("midlet"));
        canvas.showNotify();
        Game.waitFor(() -> Game.num("frameCounter") > frames);
        assertEquals(0, Game.num("threadStopped"));
        assertSame(canvas, MIDMain.game);
        assertEquals(40, BattleCanvas.screenMode);
        assertEquals(2, Game.num("dayCount"));
    }
}
