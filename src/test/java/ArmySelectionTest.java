/*
 * Starts a Chu campaign from box 0 and reaches army selection, where FIRE cycles the shown unit's
 * army type and RIGHT moves to the next unit. BACK then starts the battle (screenMode 40), and
 * every enemy unit is checked for its starting level, strength, experience and army type.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArmySelectionTest {
    @Test
    void confirmCyclesTheArmyTypeAndBackStartsTheBattleWithLevelsSet() {
        Game.mainMenu();
        Game.newCampaign(0);
        Game.toArmySelection();
        Game.pause(300);
        // infoUnit is an index into units, and the Unit object is kept so that later asserts see
        // the changes the game makes to it.
        Unit first = Game.unitAt(Game.num("infoUnit"));
        assertEquals(1, first.armyType);
        Game.press(Game.FIRE);
        assertEquals(2, first.armyType);
        Game.press(Game.FIRE);
        assertEquals(3, first.armyType);
        Game.press(Game.FIRE);
        // The third press wraps the army type from 3 back to 1.
        assertEquals(1, first.armyType);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("listCursor"));
        Game.pause(300);
        Unit second = Game.unitAt(Game.num("infoUnit"));
        // RIGHT moved listCursor to 1, so infoUnit must now name a different unit.
        assertNotEquals(first, second);
        Game.press(Game.FIRE);
        assertEquals(2, second.armyType);
        // Changing the second unit's army type leaves the first unit's type at 1.
        assertEquals(1, first.armyType);

        Game.press(Game.BACK);
        Game.waitFor(() -> BattleCanvas.screenMode == 40);
        for (int i = 0; i < 12; i++) {
            Unit u = Game.unitAt(i);
            // Side 1 is the player's side in the Chu campaign (NewCampaignChuTest checks side 1
            // for box 0), so only enemy units are checked.
            if (u.side == 1)
                continue;
            // the Han enemies: generals at the Chu generals' average level plus 2, troops at it
            assertEquals(u.type == 100 ? 1 : 3, u.level);
            assertEquals(u.getMaxStrength(), u.strength);
            assertEquals(0, u.experience);
            // Only non-troop units, whose type is not 100, are checked for an army type from 0 to
            // 2.
            if (u.type != 100)
                assertTrue(u.armyType >= 0 && u.armyType <= 2);
        }
        assertEquals(1, Game.unitAt(9).type);
    }
}
