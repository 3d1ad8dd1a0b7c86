/*
 * Opens both help pages from the main menu, scrolls down twice and up once with scrollOffset
 * moving one step per press, and closes each with FIRE back to the main menu (mode 20).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HelpTest {
    private static void openScrollClose(int entry, String title) {
        Game.choose(entry);
        Game.waitFor(() -> BattleCanvas.screenMode == 18);
        // The pause lets the page be set up before its message is read.
        Game.pause(300);
        assertEquals(title, Game.get("message"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.num("scrollOffset"));
        Game.press(Game.UP);
        assertEquals(1, Game.num("scrollOffset"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 20);
    }

    @Test
    void helpAndSkillHelpOpenScrollAndCloseBackToTheMenu() {
        Game.mainMenu();
        openScrollClose(2, "客服说明");
        openScrollClose(3, "武将技说明");
    }
}
