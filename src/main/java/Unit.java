/**
 * One unit on the battle map. The four base stats come from rows of BattleCanvas.unitStats, and
 * the working values are derived from them.
 */
public class Unit {
    public byte type;             // general id (see MIDMain.getGeneralName); 100 = plain soldiers
    public byte armyType;         // see MIDMain.getArmyTypeName
    public byte moved;
    public short strength;        // current value, refreshed from getMaxStrength()
    public short skillPoints;     // current value, refreshed from getMaxSkillPoints()
    private short baseAttack;     // base attack (no level bonus)
    private short baseDefense;    // base defense
    private short baseStrength;   // base strength
    private short baseSkillPoints; // base skill points
    public byte side;             // 0 = player side, 1 = enemy side
    public byte skill;            // skill id (see MIDMain.getSkillName)
    public byte movePoints;       // set per army type by setArmyTypeValues()
    public byte attackRange;      // set per army type by setArmyTypeValues()
    public byte col;
    public byte row;
    public short pendingChange;   // strength change shown and then applied
    public byte level;            // experience level
    public short experience;      // experience toward the next level; saved as a single byte
    private byte[] spriteColumns = new byte[2];  // [0] set per army type, [1] = [0] + 1

    // Parse one 4-byte unit entry from map data.
    // value >100: plain soldiers (type 100); value minus 100 is the army type
    // value <=100: general id; ids above 50 use the enemy rows of the table
    // Layout: [0]=type/army [1]=side [2]=col [3]=row
    public void parseRecord(byte[] data, int offset) {
        // Bytes are signed, so only values 101..127 take this branch. This gives army types 1..27,
        // and only 1..4 have names.
        if (data[offset] > 100) {
            // plain soldiers — armyType carries the army type
            this.type  = 100;
            this.armyType = (byte)(data[offset] - 100);
            // Plain soldiers use rows 0..3, player generals 1..10 use rows 4..13, and enemy
            // generals 51..59 use rows 14..22. For example, 10 + 3 = 13 and 51 - 37 = 14, so the
            // rows are contiguous.
            this.baseAttack      = BattleCanvas.unitStats[armyType - 1][0];
            this.baseDefense     = BattleCanvas.unitStats[armyType - 1][1];
            this.baseStrength    = BattleCanvas.unitStats[armyType - 1][2];
            this.baseSkillPoints = BattleCanvas.unitStats[armyType - 1][3];
        } else {
            this.type  = data[offset];
            this.armyType = 1;
            if (this.type > 50) {
                // enemy faction unit
                this.baseAttack      = BattleCanvas.unitStats[type - 37][0];
                this.baseDefense     = BattleCanvas.unitStats[type - 37][1];
                this.baseStrength    = BattleCanvas.unitStats[type - 37][2];
                this.baseSkillPoints = BattleCanvas.unitStats[type - 37][3];
            } else {
                // player-side unit
                this.baseAttack      = BattleCanvas.unitStats[type + 3][0];
                this.baseDefense     = BattleCanvas.unitStats[type + 3][1];
                this.baseStrength    = BattleCanvas.unitStats[type + 3][2];
                this.baseSkillPoints = BattleCanvas.unitStats[type + 3][3];
            }
        }
        this.side      = data[offset + 1];
        this.col       = data[offset + 2];
        this.row       = data[offset + 3];
        if (this.type > 0 && this.type < 100) {
            this.skill = (byte)MIDMain.getGeneralSkill(type);
        } else if (armyType == 4) {
            this.skill = 25;  // supply unit gets skill 25
        }
        // level must be set before the refresh calls, because both scale by level.
        this.level = 1;
        refreshStrength();     // sets strength from getMaxStrength()
        refreshSkillPoints();  // sets skillPoints from getMaxSkillPoints()
        this.moved     = 0;
        this.pendingChange = 0;
        this.experience = 0;
        // Must run after armyType is set, since the sprite columns depend on it.
        setArmyTypeValues();
    }

    // -------------------------------------------------------------------------
    // Alternate initialiser — sets up a general directly from its id; the side
    // follows from the id and everything else is reset.
    // -------------------------------------------------------------------------
    public void initType(int id) {
        this.type  = (byte)id;
        this.armyType = 1;
        if (this.type > 50) {
            // enemy faction unit
            this.baseAttack      = BattleCanvas.unitStats[type - 37][0];
            this.baseDefense     = BattleCanvas.unitStats[type - 37][1];
            this.baseStrength    = BattleCanvas.unitStats[type - 37][2];
            this.baseSkillPoints = BattleCanvas.unitStats[type - 37][3];
            this.side        = 1;
        } else {
            // player-side unit
            this.baseAttack      = BattleCanvas.unitStats[type + 3][0];
            this.baseDefense     = BattleCanvas.unitStats[type + 3][1];
            this.baseStrength    = BattleCanvas.unitStats[type + 3][2];
            this.baseSkillPoints = BattleCanvas.unitStats[type + 3][3];
            this.side        = 0;
        }
        // Unlike parseRecord, strength and skillPoints are zeroed rather than refreshed; they stay
        // 0 until refreshStrength and refreshSkillPoints run.
        this.col       = 0;
        this.row       = 0;
        this.skill     = (byte)MIDMain.getGeneralSkill(type);
        this.strength  = 0;
        this.skillPoints = 0;
        this.moved     = 0;
        this.pendingChange = 0;
        this.level     = 1;
        this.experience = 0;
        setArmyTypeValues();
    }

    // Recompute strength from the level-scaled full strength
    public void refreshStrength() {
        this.strength = getMaxStrength();
    }

    // Recompute skillPoints from the level-scaled full skill points
    public void refreshSkillPoints() {
        this.skillPoints = getMaxSkillPoints();
    }

    // Returns one of the two sprite columns for the given frame.
    // Once moved is non-zero the choice depends on army type and side.
    public int getSpriteColumn(int frame) {
        // While the unit has not moved, frame selects directly. After that, the frame argument is
        // ignored and the army type and side decide.
        if (moved == 0 && (frame == 0 || frame == 1)) {
            return spriteColumns[frame];
        }
        if (armyType >= 3) {
            // archers (3) and supply (4): player uses column 1, enemy uses column 0
            return (side == 0) ? spriteColumns[1] : spriteColumns[0];
        }
        return (side == 0) ? spriteColumns[0] : spriteColumns[1];
    }

    // Advance to the next army type (wraps 3 and above back to 1)
    public void nextArmyType() {
        // This cycles 1 → 2 → 3 → 1. A supply unit (4) or armyType 0 also moves to 1.
        if (armyType >= 3) armyType = 0;
        armyType++;
        setArmyTypeValues();
    }

    // Effective attack stat including level bonus
    // Formula: base + (level-1) * (base + 30) / 10
    public short getAttack() {
        if (type == 100) {
            // Example: base 50 at level 3 gives 50 + 2 × 80 / 10 = 66. The division truncates.
            return (short)(baseAttack + (level - 1) * (baseAttack + 30) / 10);
        }
        int a;
        switch (armyType) {
            case 1:  a = baseAttack + 4; break;  // cavalry: +4 bonus
            case 3:  a = baseAttack - 4; break;  // archers: -4 penalty
            default: a = baseAttack;     break;
        }
        return (short)(a + (level - 1) * (a + 30) / 10);
    }

    // Effective defense stat including level bonus
    // Formula: base + (level-1) * (base + 20) / 10
    public short getDefense() {
        if (type == 100) {
            // Example: a cavalry general with base 40 at level 2 has d = 36, giving 36 + 1 × 56 /
            // 10 = 41.
            return (short)(baseDefense + (level - 1) * (baseDefense + 20) / 10);
        }
        int d;
        switch (armyType) {
            case 1:  d = baseDefense - 4; break;  // cavalry: -4 penalty
            case 2:  d = baseDefense + 4; break;  // infantry: +4 bonus
            default: d = baseDefense;     break;
        }
        return (short)(d + (level - 1) * (d + 20) / 10);
    }

    // Full skill points including level bonus
    public short getMaxSkillPoints() {
        if (type == 100) {
            // Plain soldiers have skill points only as supply units: 20 at level 1, plus 1 per
            // level.
            if (armyType == 4) return (short)(20 + (level - 1));  // supply unit skill points
            return 0;
        }
        return (short)(baseSkillPoints + (level - 1));
    }

    // Full strength including level bonus
    // Formula: base + (level-1) * (base + 30) / 10
    public short getMaxStrength() {
        // Unlike strength and skillPoints, this has no army-type or soldier special case.
        return (short)(baseStrength + (level - 1) * (baseStrength + 30) / 10);
    }

    // Set movePoints, attackRange, and sprite columns based on the current army type.
    // spriteColumns[0] is the first frame's column; spriteColumns[1] the second (+1).
    private void setArmyTypeValues() {
        // Any army type other than 2, 3 or 4, including 0, gets the army type 1 values.
        switch (armyType) {
            case 2:
                movePoints = 3;
                attackRange = 8;
                spriteColumns[0] = 2;
                break;
            case 3:
                movePoints = 3;
                attackRange = 20;
                spriteColumns[0] = 4;
                break;
            case 4:
                movePoints = 2;
                attackRange = 8;
                spriteColumns[0] = 0;
                break;
            default:
                movePoints = 4;
                attackRange = 4;
                spriteColumns[0] = 6;
                break;
        }
        // For example, army type 3 gives columns 4 and 5, and army type 4 gives 0 and 1.
        spriteColumns[1] = (byte)(spriteColumns[0] + 1);
    }

    // -------------------------------------------------------------------------
    // Deserialisation — restores the unit from a 20-byte record written by toBytes().
    // All fields are stored explicitly rather than derived from type/armyType/side.
    // -------------------------------------------------------------------------
    public void readFrom(byte[] data, int offset) {
        this.type        = data[offset];
        // Byte 1 packs armyType into the low 6 bits and side into the bits above, so a round trip
        // needs armyType below 64 and side 0 or 1. Side 1 gives 0x40; a larger side would set the
        // sign bit and read back negative.
        this.armyType    = (byte)(data[offset + 1] & 0x3F);
        this.side        = (byte)(data[offset + 1] >> 6);
        this.baseStrength = MIDMain.readShort(data, offset + 2);
        this.strength    = MIDMain.readShort(data, offset + 4);
        this.baseAttack  = MIDMain.readShort(data, offset + 6);
        this.baseDefense = MIDMain.readShort(data, offset + 8);
        this.baseSkillPoints = MIDMain.readShort(data, offset + 10);
        // Working strength and skill points are restored as saved, not recomputed, so their current
        // values survive a save.
        this.skillPoints = MIDMain.readShort(data, offset + 12);
        this.skill       = data[offset + 14];
        this.level       = data[offset + 15];
        this.col         = data[offset + 16];
        this.row         = data[offset + 17];
        this.moved       = data[offset + 18];
        this.experience  = data[offset + 19];
        // pendingChange is not part of the record, so it always comes back as 0, and the sprite
        // columns are rebuilt from armyType.
        pendingChange    = 0;
        setArmyTypeValues();
    }

    // -------------------------------------------------------------------------
    // Reads col/row from a map entry (same layout as parseRecord)
    // and resets moved/pendingChange/strength/skillPoints.
    // -------------------------------------------------------------------------
    public void readPosition(byte[] data, int offset) {
        this.col       = data[offset + 2];
        this.row       = data[offset + 3];
        this.moved     = 0;
        this.pendingChange = 0;
        // This replaces the current strength and skillPoints with the level-scaled values.
        refreshStrength();
        refreshSkillPoints();
    }

    // -------------------------------------------------------------------------
    // Serialisation — writes current state into a 20-byte record.
    // -------------------------------------------------------------------------
    public byte[] toBytes() {
        byte[] data = new byte[20];
        data[0] = type;
        // Field offsets must stay in step with readFrom: baseStrength sits at 2 and the working
        // strength at 4, which is not the order the fields are declared in.
        data[1] = (byte)(armyType + (side << 6));
        MIDMain.writeShort(data, 2,  baseStrength);
        MIDMain.writeShort(data, 4,  strength);
        MIDMain.writeShort(data, 6,  baseAttack);
        MIDMain.writeShort(data, 8,  baseDefense);
        MIDMain.writeShort(data, 10, baseSkillPoints);
        MIDMain.writeShort(data, 12, skillPoints);
        data[14] = skill;
        data[15] = level;
        data[16] = col;
        data[17] = row;
        data[18] = moved;
        // Only the low byte of experience is kept, so values outside -128..127 do not round-trip.
        data[19] = (byte)experience;
        return data;
    }
}
