/*
 * Moves the lone general one row down onto the village cell and expects the Han victory text as
 * the outcome.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VillageWinTest {
    @Test
    void theGeneralReachingTheVillageWins() throws Exception {
        Game.mainMenu();
        Game.save(1, 0, 2, 2, 0, Game.unit(9, 0, 6, 7), Game.unit(101, 1, 0, 1));
        Game.load(1);
        Game.move(6, 7, 6, 8);
        Game.act(1, 0, 0);
        assertEquals("汉军胜利！", Game.outcome());
    }
}
