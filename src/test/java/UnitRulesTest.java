/*
 * Checks Unit rules on units built directly, after one emulator boot: how a four-byte record sets
 * type, side, position, starting stats and skill, how levels scale the stats, that toBytes and
 * readFrom round-trip, and how army type and sprite column change.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnitRulesTest {
    /**
     * Boots once for the whole class, since these tests build units themselves and never pass
     * through a menu.
     */
    @BeforeAll
    static void emulator() {
        Game.boot();
    }

    /**
     * Packs the first four ints into bytes in the order code, side, column, row, then parses from
     * offset 0; extra ints are ignored and fewer than four throws.
     */
    private static Unit parse(int... record) {
        Unit u = new Unit();
        u.parseRecord(new byte[] {(byte) record[0], (byte) record[1], (byte) record[2], (byte) record[3]}, 0);
        return u;
    }

    @Test
    void parseRecordAndInitTypeTakeTheStatsRowSideAndSkill() {
        // Code 103 is stored as type 100 with army type 3, full 80 strength and no skill or
        // points.
        Unit archers = parse(103, 1, 2, 3);
        assertEquals(100, archers.type);
        assertEquals(3, archers.armyType);
        assertEquals(1, archers.side);
        assertEquals(2, archers.col);
        assertEquals(3, archers.row);
        assertEquals(80, archers.strength);
        assertEquals(0, archers.skillPoints);
        assertEquals(0, archers.skill);

        // Unlike code 103, code 104 starts with a skill, 25, and 20 points.
        Unit supply = parse(104, 0, 0, 0);
        assertEquals(25, supply.skill);
        assertEquals(20, supply.skillPoints);

        Unit hanXin = parse(9, 0, 4, 5);
        assertEquals(MIDMain.getGeneralSkill(9), hanXin.skill);
        assertEquals(86 + 4, hanXin.getAttack());
        assertEquals(120, hanXin.strength);
        assertEquals(15, hanXin.skillPoints);

        // initType sets side, skill and max strength but leaves strength at 0, unlike parseRecord,
        // which filled it.
        Unit longJu = new Unit();
        longJu.initType(55);
        assertEquals(1, longJu.side);
        assertEquals(MIDMain.getGeneralSkill(55), longJu.skill);
        assertEquals(112, longJu.getMaxStrength());
        assertEquals(0, longJu.strength);
        Unit xiaoHe = new Unit();
        xiaoHe.initType(2);
        assertEquals(0, xiaoHe.side);
        assertEquals(16, xiaoHe.skill);
        Unit wangLing = new Unit();
        wangLing.initType(10);
        assertEquals(4, wangLing.skill);
    }

    @Test
    void levelsScaleAttackDefenseStrengthAndSkillPoints() {
        Unit cavalry = parse(101, 0, 0, 0);
        cavalry.level = 3;
        // At level 3 the growth is added twice, multiplied before the integer division: 76 +
        // 212/10 = 97.
        assertEquals(76 + 2 * 106 / 10, cavalry.getAttack());
        assertEquals(64 + 2 * 84 / 10, cavalry.getDefense());
        assertEquals(80 + 2 * 110 / 10, cavalry.getMaxStrength());
        assertEquals(0, cavalry.getMaxSkillPoints());

        Unit liuBang = parse(1, 0, 0, 0);
        // After one nextArmyType, level 2 adds growth once, so max strength is 120 + 15 = 135,
        // which refreshStrength copies into strength.
        liuBang.nextArmyType();
        liuBang.level = 2;
        assertEquals(82 + 112 / 10, liuBang.getAttack());
        assertEquals(90 + 110 / 10, liuBang.getDefense());
        assertEquals(120 + 150 / 10, liuBang.getMaxStrength());
        assertEquals(11, liuBang.getMaxSkillPoints());
        liuBang.refreshStrength();
        assertEquals(135, liuBang.strength);
    }

    @Test
    void toBytesAndReadFromRoundTrip() {
        Unit u = parse(57, 1, 6, 7);
        u.level = 3;
        u.moved = 1;
        u.experience = 40;
        u.strength = 50;
        // The bytes are written again after reading, so every field toBytes writes must come back
        // unchanged.
        byte[] saved = u.toBytes();
        Unit back = new Unit();
        back.readFrom(saved, 0);
        assertArrayEquals(saved, back.toBytes());
        assertEquals(1, back.side);
        assertEquals(40, back.experience);
        assertEquals(u.getDefense(), back.getDefense());
    }

    @Test
    void nextArmyTypeCyclesAndSpriteColumnsFollowTypeAndSide() {
        // Side 0 with argument 0 gives 6, while argument 1 or side 1 gives 7; moved leaves the
        // column as it was.
        Unit u = parse(2, 0, 0, 0);
        assertEquals(6, u.getSpriteColumn(0));
        assertEquals(7, u.getSpriteColumn(1));
        u.moved = 1;
        assertEquals(6, u.getSpriteColumn(0));
        u.side = 1;
        assertEquals(7, u.getSpriteColumn(0));
        u.nextArmyType();
        u.nextArmyType();
        assertEquals(3, u.armyType);
        assertEquals(4, u.getSpriteColumn(1));
        u.side = 0;
        assertEquals(5, u.getSpriteColumn(0));
        // Three steps from code 2 end at army type 1, so the cycle wraps after 3.
        u.nextArmyType();
        assertEquals(1, u.armyType);
        Unit supply = parse(104, 0, 0, 0);
        supply.nextArmyType();
        assertEquals(1, supply.armyType);
    }
}
