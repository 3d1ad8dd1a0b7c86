import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SkillsTest {
    private static Unit at(int level, Unit u) {
        u.level = (byte) level;
        u.refreshStrength();
        u.refreshSkillPoints();
        return u;
    }

    private static void use(int col, int row, byte[] menu, int code, int targetCol, int targetRow) {
        Game.move(col, row, col, row);
        assertArrayEquals(menu, (byte[]) Game.get("menuActions"));
        Game.act(code, targetCol, targetRow);
    }

    private static void done() {
        Game.waitFor(() -> Game.num("battleState") == 0);
    }

    @Test
    void eachSkillFamilyKeepsItsRuleInTheSun() throws Exception {
        Game.mainMenu();
        Unit guanYing = Game.unit(7, 0, 4, 7);
        guanYing.strength -= 10;
        Unit fanKuai = at(3, Game.unit(5, 0, 4, 1));
        fanKuai.experience = 90;
        Game.save(1, 0, 3, 2, 0, Game.unit(9, 0, 0, 2), Game.unit(1, 0, 1, 3), fanKuai, Game.unit(6, 0, 4, 3),
                Game.unit(8, 0, 2, 6), Game.unit(2, 0, 0, 8), Game.unit(4, 0, 2, 8), Game.unit(3, 0, 3, 7), guanYing,
                Game.unit(101, 1, 0, 3), Game.unit(102, 1, 2, 4), at(5, Game.unit(103, 1, 5, 1)),
                Game.unit(101, 1, 5, 3), Game.unit(102, 1, 4, 4), Game.unit(103, 1, 4, 6), Game.unit(101, 1, 1, 9));
        Game.load(1);

        // joint attack: the attacker and 刘邦 stand around the target, so both strike
        use(0, 2, new byte[] {0, 2, 1}, 2, 0, 3);
        Game.waitFor(() -> Game.num("battleState") == 33);
        assertEquals(1, Game.num("actionType"));
        done();
        assertTrue(Game.unitAt(9).strength < 80);

        // confuse: moved 10, and the enemy phase passes the unit over
        use(1, 3, new byte[] {0, 14, 1}, 14, 2, 4);
        done();
        assertEquals(10, Game.unitAt(10).moved);

        // strong strike costs own strength; 100 experience gives a level, level 4 the next tier
        use(4, 1, new byte[] {0, 8, 1}, 8, 5, 1);
        Game.waitFor(() -> Game.num("battleState") == 21);
        assertEquals("樊哙成为4级,学会了全力斩", Game.text());
        done();
        fanKuai = Game.unitAt(2);
        assertEquals(4, fanKuai.level);
        assertEquals(8, fanKuai.skill);
        assertEquals(5, fanKuai.experience);
        assertTrue(fanKuai.strength < fanKuai.getMaxStrength());
        assertTrue(Game.unitAt(11).strength < Game.unitAt(11).getMaxStrength());

        // strike all around: no target is picked, every enemy next to him is hit, a point is spent
        use(4, 3, new byte[] {0, 5, 1}, 5, 0, 0);
        done();
        assertTrue(Game.unitAt(12).strength < 80 && Game.unitAt(13).strength < 80);
        assertEquals(7, Game.unitAt(3).skillPoints);

        // ranged: an enemy two cells away
        use(2, 6, new byte[] {11, 1}, 11, 4, 6);
        done();
        assertTrue(Game.unitAt(14).strength < 80);

        // fire in the sun, a point spent; flood is refused in the sun
        use(0, 8, new byte[] {17, 1}, 17, 1, 9);
        done();
        assertTrue(Game.unitAt(15).strength < 80);
        assertEquals(11, Game.unitAt(5).skillPoints);
        use(2, 8, new byte[] {1}, 1, 0, 0);
        done();

        // heal, capped at full strength
        use(3, 7, new byte[] {23, 1}, 23, 4, 7);
        done();
        assertEquals(Game.unitAt(8).getMaxStrength(), Game.unitAt(8).strength);

        use(4, 7, new byte[] {0, 8, 1}, 1, 0, 0);
        Game.waitFor(() -> Game.num("dayCount") == 3);
        assertEquals(2, Game.unitAt(10).col);
        assertEquals(4, Game.unitAt(10).row);
        assertEquals(0, Game.unitAt(10).moved);
    }
}
