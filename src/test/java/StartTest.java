/*
 * Checks that a key press on the title screen opens a six-item main menu whose cursor wraps at
 * both ends.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void titleThenAnyKeyOpensTheMainMenuWhoseCursorWraps() {
        Game.title();
        assertEquals(3, BattleCanvas.screenMode);
        Game.press(49);
        Game.waitFor(() -> BattleCanvas.screenMode == 20);
        assertEquals(6, Game.num("itemCount"));
        // Up from index 0 wraps to 5; two downs then go 5, 0, 1.
        Game.press(Game.UP);
        assertEquals(5, Game.num("menuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("menuIndex"));
    }
}
