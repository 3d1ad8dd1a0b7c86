/*
 * Chapter 1 is saved with a 1-strength type-1 unit beside an enemy and a second own unit of type
 * 9. In the enemy phase the type-1 unit falls, and the battle is lost even though the other unit
 * still has strength.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeneralLostTest {
    @Test
    void losingTheNamedGeneralLoses() throws Exception {
        Game.mainMenu();
        Unit liuBang = Game.unit(1, 0, 1, 4);
        liuBang.strength = 1;
        Unit zhongLiMei = Game.unit(53, 1, 8, 4);
        zhongLiMei.moved = 1;
        Game.save(1, 0, 1, 2, 0, liuBang, Game.unit(9, 0, 1, 2), zhongLiMei, Game.unit(101, 1, 2, 4));
        Game.load(1);
        Game.endTurn();
        assertEquals("汉军失败", Game.outcome());
        assertEquals(0, Game.unitAt(0).strength);
        assertTrue(Game.unitAt(1).strength > 0);
    }
}
