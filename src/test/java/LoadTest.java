/*
 * Writes slots 1 to 3, then alters the map-size byte of slot 3. In the load list the never-written
 * slot 4 and the altered slot 3 are refused. Slot 1 then loads with its chapter, day, weather,
 * side, event index and units as saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class LoadTest {
    /**
     * FIRE on the selected slot shows the error box (mode 18), which returns to the load list
     * (mode 31) without a key press.
     */
    private static void refused() {
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 18);
        assertEquals("记录不存在，或记录数据错误！", Game.text());
        Game.waitFor(() -> BattleCanvas.screenMode == 31);
    }

    @Test
    void aSavedBattleResumesAsSavedAndBadSlotsAreRefused() throws Exception {
        Game.mainMenu();
        Unit liuBang = Game.unit(1, 0, 1, 4);
        liuBang.level = 3;
        liuBang.strength = 77;
        Unit xiaoHe = Game.unit(2, 0, 2, 6);
        xiaoHe.moved = 1;
        Unit longJu = Game.unit(55, 1, 10, 4);
        longJu.level = 4;
        longJu.strength = 50;
        Game.save(1, 0, 3, 4, 1, liuBang, xiaoHe, longJu);
        Game.save(2, 0, 3, 4, 1, liuBang);
        Game.save(3, 0, 3, 4, 1, liuBang, xiaoHe, longJu);
        // a map size that is not the stage's
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Game.save stores slot n as record n + 1, so record 4 is slot 3.
        byte[] record = store.getRecord(4);
        record[4] = 13;
        store.setRecord(4, record, 0, record.length);
        store.closeRecordStore();

        Game.choose(1);
        Game.waitFor(() -> BattleCanvas.screenMode == 31);
        // The list starts at slot 0, so four DOWN presses select slot 4, which was never written.
        Game.press(Game.DOWN, 4);
        refused();
        // One UP selects slot 3, the one with the altered map size.
        Game.press(Game.UP);
        refused();
        // Two more UP presses reach slot 1, the full and unaltered save.
        Game.press(Game.UP, 2);
        Game.press(Game.FIRE);
        // A loaded battle first shows the 汉军行动 popup (state 21 leading to 0).
        Game.waitFor(() -> Game.num("battleState") == 21 && Game.num("nextBattleState") == 0);
        assertEquals("汉军行动", Game.text());
        Game.waitFor(() -> Game.num("battleState") == 0);
        assertEquals(3, Game.num("chapter"));
        assertEquals(4, Game.num("dayCount"));
        assertEquals(1, Game.num("weatherType"));
        assertEquals(0, Game.num("side"));
        assertEquals(2, Game.num("eventIndex"));
        byte[][] grid = (byte[][]) Game.get("unitGrid");
        // unitGrid is indexed [row][col] and holds indexes into units, so the unit at (1,4) is
        // grid[4][1].
        Unit u = Game.unitAt(grid[4][1]);
        assertEquals(1, u.type);
        assertEquals(77, u.strength);
        assertEquals(3, u.level);
        assertEquals(1, Game.unitAt(grid[6][2]).moved);
        u = Game.unitAt(grid[4][10]);
        assertEquals(55, u.type);
        assertEquals(50, u.strength);
        assertEquals(4, u.level);
    }
}
