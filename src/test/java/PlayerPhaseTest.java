/*
 * On a chapter-3 map the view scrolls, and selecting a unit fills moveMap. Stepping back undoes a
 * move, the action menu lists codes by position, and attacks and a kill add experience.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerPhaseTest {
    @Test
    void selectMoveAttackAndStepBack() throws Exception {
        Game.mainMenu();
        Unit weak = Game.unit(102, 1, 5, 6);
        weak.strength = 1;
        Game.save(1, 0, 3, 2, 0, Game.unit(1, 0, 2, 4), Game.unit(101, 1, 3, 4), Game.unit(2, 0, 4, 6), weak,
                Game.unit(103, 1, 10, 8));
        Game.load(1);
        Unit liuBang = Game.unitAt(0);
        Unit target = Game.unitAt(1);
        Unit xiaoHe = Game.unitAt(2);
        Unit killed = Game.unitAt(3);

        // the view scrolls on a map wider and taller than the window
        Game.cursor(10, 9);
        assertTrue(Game.num("mapOffsetX") < 0 && Game.num("mapOffsetY") < 0);
        // BACK on the map opens mode 12, and FIRE closes it again.
        Game.press(Game.BACK);
        assertEquals(12, BattleCanvas.screenMode);
        Game.press(Game.FIRE);
        Game.waitFor(() -> BattleCanvas.screenMode == 40);

        Game.cursor(2, 4);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("battleState"));
        // moveMap is indexed [row][col], and the selected unit's own cell holds 4.
        byte[][] reach = (byte[][]) Game.get("moveMap");
        assertEquals(4, reach[4][2]);
        // The cells left of and above the unit are reachable; (3,4), which holds the enemy, is
        // negative.
        assertTrue(reach[4][1] > 0 && reach[3][2] > 0 && reach[4][3] < 0);
        // an object blocks, and a cell next to an enemy is reached but not moved through
        assertEquals(-100, reach[5][0]);
        assertTrue(reach[3][3] > 0);
        assertEquals(0, reach[3][4]);
        Game.press(Game.BACK);
        assertEquals(0, Game.num("battleState"));

        Game.move(2, 4, 2, 3);
        // At (2,3) the unit is not orthogonally beside the enemy at (3,4), so attack code 0 is not
        // offered.
        assertArrayEquals(new byte[] {14, 1}, (byte[]) Game.get("menuActions"));
        Game.press(Game.BACK);
        // BACK from the action menu puts the unit back on its start cell. grid[4][2] holds its
        // index 0 and grid[3][2] is -1, empty.
        assertEquals(1, Game.num("battleState"));
        byte[][] grid = (byte[][]) Game.get("unitGrid");
        assertEquals(4, liuBang.row);
        assertEquals(0, grid[4][2]);
        assertEquals(-1, grid[3][2]);
        Game.press(Game.BACK);
        assertEquals(0, Game.num("battleState"));

        Game.move(2, 4, 2, 4);
        // Staying at (2,4), beside the enemy, puts code 0 first.
        assertArrayEquals(new byte[] {0, 14, 1}, (byte[]) Game.get("menuActions"));
        Game.press(Game.FIRE);
        // FIRE on code 0 opens target choice (state 3), and BACK returns to the action menu (state
        // 2).
        assertEquals(3, Game.num("battleState"));
        Game.press(Game.BACK);
        assertEquals(2, Game.num("battleState"));
        Game.act(0, 3, 4);
        Game.waitFor(() -> Game.num("battleState") == 0);
        assertTrue(target.strength > 0 && target.strength < 80);
        // A non-lethal attack gives 15 experience and marks the unit as moved.
        assertEquals(15, liuBang.experience);
        assertEquals(1, liuBang.moved);

        Game.move(4, 6, 4, 6);
        // The type-2 unit's menu has code 17 where the type-1 unit's menu has 14.
        assertArrayEquals(new byte[] {0, 17, 1}, (byte[]) Game.get("menuActions"));
        Game.act(0, 5, 6);
        Game.waitFor(() -> killed.strength == 0);
        // Killing the enemy gives the type-2 unit 28 experience.
        assertEquals(28, xiaoHe.experience);
    }
}
