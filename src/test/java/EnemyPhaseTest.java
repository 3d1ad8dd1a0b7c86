/*
 * Ends the player's phase with an own type-1 unit, a type-101 enemy, a damaged and already-moved
 * type-102 enemy and a type-104 enemy. After the day-3 popup, the enemies must have moved and
 * attacked, the damaged unit must be healed with its moved flag cleared, and slot A must hold an
 * autosave.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class EnemyPhaseTest {
    @Test
    void enemiesMoveAndAttackSupplyHealsSlotAIsSavedAndTheDayAdvances() throws Exception {
        Game.mainMenu();
        Unit hurt = Game.unit(102, 1, 6, 5);
        hurt.strength -= 30;
        hurt.moved = 1;
        Game.save(1, 0, 0, 2, 0, Game.unit(1, 0, 2, 4), Game.unit(101, 1, 2, 1), hurt, Game.unit(104, 1, 6, 6));
        Game.load(1);
        Unit liuBang = Game.unitAt(0);
        Unit rider = Game.unitAt(1);
        Unit healed = Game.unitAt(2);
        Game.endTurn();
        Game.waitFor(() -> Game.num("battleState") == 21 && Game.num("nextBattleState") == 22);
        // The day shown is one past the saved day 2; weatherType 0 shows 晴, and any other value
        // shows 雨.
        assertEquals("第 3 日 " + (Game.num("weatherType") == 0 ? "晴" : "雨"), Game.text());

        assertNotEquals(1, rider.row);
        assertTrue(liuBang.strength < liuBang.getMaxStrength());
        // Any healing at all lifts strength above max − 30, the value saved.
        assertTrue(healed.strength > healed.getMaxStrength() - 30);
        assertEquals(0, healed.moved);
        assertEquals("A.暗渡陈仓 第2日0", ((String[]) Game.get("saveSlots"))[0]);
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] autosave = store.getRecord(1);
        store.closeRecordStore();
        // Byte 3 of the record is the day. The byte at 7 plus the title length (byte 6) is the
        // unit count, as in Game.save's layout; here it is 4.
        assertEquals(2, autosave[3]);
        assertEquals(4, autosave[7 + autosave[6]]);
    }
}
