/*
 * Walks through every entry of the battle menu from a saved chapter-3 battle. Entry 0 returns to
 * the map with the cursor on the second own unit, and 2 shows the stage's conditions box. Entries
 * 3 and 4 open the save and load lists, 5 and 6 open the help pages, 1 plays on to day 3, and 7
 * leads to the title screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BattleMenuTest {
    /**
     * Opens the menu (mode 25), picks the entry, waits for the mode it leads to, then pauses so
     * the new screen is drawn before any assert.
     */
    private static void open(int entry, int mode) {
        Game.press(Game.MENU);
        Game.waitFor(() -> BattleCanvas.screenMode == 25);
        Game.choose(entry);
        Game.waitFor(() -> BattleCanvas.screenMode == mode);
        Game.pause(300);
    }

    /**
     * A help page (mode 18) returns to the menu (mode 25) on FIRE. The conditions box returns to
     * the map (40) instead.
     */
    private static void help(int entry, String title) {
        Game.choose(entry);
        Game.waitFor(() -> BattleCanvas.screenMode == 18);
        Game.pause(300);
        assertEquals(title, Game.get("message"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 25);
    }

    @Test
    void eachEntryDoesItsJob() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 3, 2, 0, Game.unit(1, 0, 1, 4), Game.unit(2, 0, 1, 6), Game.unit(101, 1, 10, 4));
        Game.load(1);
        // After loading, the cursor sits on the first unit's row 4.
        assertEquals(4, Game.num("cursorRow"));

        open(0, 40);
        // Entry 0 moved the cursor to the second own unit, saved at (1,6).
        assertEquals(6, Game.num("cursorRow"));

        open(2, 18);
        assertEquals("荥阳坚守", Game.get("message"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 40);

        open(3, 30);
        Game.press(Game.BACK);
        // BACK from the save list returns to the menu at once, with no wait needed.
        assertEquals(25, BattleCanvas.screenMode);
        Game.choose(4);
        Game.waitFor(() -> BattleCanvas.screenMode == 31);
        Game.press(Game.BACK);
        help(5, "客服说明");
        help(6, "武将技说明");
        // BACK on the menu closes it and returns to the map.
        Game.press(Game.BACK);
        assertEquals(40, BattleCanvas.screenMode);

        open(1, 40);
        Game.waitFor(() -> Game.num("turnStep") == 1);
        // The saved day is 2, so the wait covers the enemy phase and ends at the day-3 player's
        // phase.
        Game.waitFor(() -> Game.num("dayCount") == 3 && Game.num("battleState") == 0);

        open(7, 3);
    }
}
