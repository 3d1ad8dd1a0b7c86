/*
 * Saves from the battle menu through the save list, checks the list's length and wrap-around, and
 * checks the written record's side, day and unit count and its label in saveSlots.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SaveTest {
    @Test
    void theChosenSlotIsWrittenAndListedWithItsSideAndSlotAIsNotOffered() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 0, 2, 0, Game.unit(1, 0, 2, 4), Game.unit(101, 1, 6, 4));
        Game.load(1);
        Game.press(Game.MENU);
        Game.choose(3);
        Game.waitFor(() -> BattleCanvas.screenMode == 30);
        // Five slots are listed, without slot A.
        assertEquals(5, Game.num("itemCount"));
        Game.press(Game.UP);
        // UP from the first entry wraps to the last entry, index 4.
        assertEquals(4, Game.num("menuIndex"));
        // Three DOWN presses wrap from index 4 to index 2, which writes slot 3 (record 4).
        Game.press(Game.DOWN, 3);
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 40);
        assertEquals("3.暗渡陈仓 第2日0", ((String[]) Game.get("saveSlots"))[3]);
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(4);
        store.closeRecordStore();
        // Byte 1 is the side, byte 3 the day, and the byte after the title block the unit count of
        // 2.
        assertEquals(0, record[1]);
        assertEquals(2, record[3]);
        assertEquals(2, record[7 + record[6]]);
    }
}
