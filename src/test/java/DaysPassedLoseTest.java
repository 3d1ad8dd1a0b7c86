/*
 * Chapter 2 is saved on day 10, with the only enemy already moved, so ending the turn passes the
 * day limit and the battle is lost.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DaysPassedLoseTest {
    @Test
    void reachingTheDayLimitLoses() throws Exception {
        Game.mainMenu();
        Unit idle = Game.unit(101, 1, 0, 1);
        idle.moved = 1;
        Game.save(1, 0, 2, 10, 0, Game.unit(9, 0, 1, 6), idle);
        Game.load(1);
        Game.endTurn();
        assertEquals("汉军失败", Game.outcome());
    }
}
