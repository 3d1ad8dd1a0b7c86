/*
 * In chapter 4, moving the type-4 unit one cell to (5,4) and taking action code 1, which asks for
 * no target, wins the battle.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BridgeWinTest {
    @Test
    void theGeneralReachingTheBridgeWins() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 4, 2, 0, Game.unit(4, 0, 4, 4), Game.unit(101, 1, 7, 0));
        Game.load(1);
        Game.move(4, 4, 5, 4);
        Game.act(1, 0, 0);
        assertEquals("汉军胜利！", Game.outcome());
    }
}
