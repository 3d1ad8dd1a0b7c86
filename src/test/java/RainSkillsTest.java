/*
 * Weather 1 is saved. The type-2 unit is offered only code 1, while the type-4 unit's code 20 on
 * the enemy at (1,9) does damage and leaves it 11 skill points.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RainSkillsTest {
    @Test
    void fireIsRefusedInTheRainAndFloodWorks() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 3, 2, 1, Game.unit(1, 0, 1, 3), Game.unit(2, 0, 0, 8), Game.unit(4, 0, 2, 8),
                Game.unit(101, 1, 1, 9));
        Game.load(1);
        Game.move(0, 8, 0, 8);
        assertArrayEquals(new byte[] {1}, (byte[]) Game.get("menuActions"));
        // Code 1 asks for no target; act's state check finds no state 3, so no cell is confirmed.
        Game.act(1, 0, 0);
        Game.waitFor(() -> Game.num("battleState") == 0);
        Game.move(2, 8, 2, 8);
        assertArrayEquals(new byte[] {20, 1}, (byte[]) Game.get("menuActions"));
        Game.act(20, 1, 9);
        Game.waitFor(() -> Game.num("battleState") == 0);
        assertTrue(Game.unitAt(3).strength < 80);
        assertEquals(11, Game.unitAt(2).skillPoints);
    }
}
