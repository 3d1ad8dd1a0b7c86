/*
 * Chapter 3 is saved on day 6 with only an already-moved enemy, so ending the turn reaches the day
 * to be held and wins.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HoldDaysWinTest {
    @Test
    void holdingTheDaysWins() throws Exception {
        Game.mainMenu();
        Unit idle = Game.unit(101, 1, 10, 8);
        idle.moved = 1;
        Game.save(1, 0, 3, 6, 0, Game.unit(1, 0, 1, 4), idle);
        Game.load(1);
        Game.endTurn();
        assertEquals("汉军胜利！", Game.outcome());
    }
}
