/*
 * Moves the type-1 unit from (2,4) to (2,6) without acting, then saves from the battle menu. When
 * that save is loaded, the unit is back on its start cell with the same attack.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MidMoveSaveTest {
    @Test
    void aUnitSavedInMidMoveLoadsOnItsStartCellWithItsAttack() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 0, 2, 0, Game.unit(1, 0, 2, 4), Game.unit(101, 1, 6, 4));
        Game.load(1);
        Unit liuBang = Game.unitAt(0);
        short attack = liuBang.getAttack();
        Game.move(2, 4, 2, 6);
        Game.press(Game.MENU);
        Game.choose(3);
        Game.waitFor(() -> BattleCanvas.screenMode == 30);
        // The save list offers no slot A, so menu index i writes slot i + 1, and one DOWN from
        // index 0 writes slot 2.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 40);

        // load it from the battle menu
        Game.load(2);
        liuBang = Game.unitAt(0);
        assertEquals(2, liuBang.col);
        assertEquals(4, liuBang.row);
        assertEquals(attack, liuBang.getAttack());
        // Index 0, the type-1 unit, is back in the grid at row 4, column 2.
        assertEquals(0, ((byte[][]) Game.get("unitGrid"))[4][2]);
    }
}
