/**
 * One unit on the battle map. The four base stats come from rows of BattleCanvas.ai, and the
 * working values are derived from them.
 */
public class Unit {
    public byte type;             // general id (see MIDMain.getGeneralName); 100 = plain soldiers
    public byte phase;            // army type (see MIDMain.getArmyTypeName)
    public byte moved;
    public short attack;          // current value, refreshed from getSpeed()
    public short defense;         // current value, refreshed from getMorale()
    private short baseAttack;     // base attack (no level bonus)
    private short baseDefense;    // base defense
    private short baseSpeed;      // base speed
    private short baseMorale;     // base morale
    public byte side;             // 0 = player side, 1 = enemy side
    public byte extra;            // skill id (see MIDMain.getSkillName)
    public byte movePoints;       // set per army type by setSlotValues()
    public byte damage;           // set per army type by setSlotValues()
    public byte tactic;
    public byte formation;        // formation id
    public short statusFlags;     // status flags
    public byte level;            // experience level
    public short experience;      // experience toward the next level; saved as a single byte
    private byte[] slotValues = new byte[2];  // [0] set per army type, [1] = [0] + 1

    // Parse one 4-byte unit entry from map data.
    // value >100: plain soldiers (type 100); value minus 100 is the army type
    // value <=100: general id; ids above 50 use the enemy rows of the table
    // Layout: [0]=type/army [1]=side [2]=tactic [3]=formation
    public void parseRecord(byte[] data, int offset) {
        // Bytes are signed, so only values 101..127 take this branch. This gives army types 1..27,
        // and only 1..4 have names.
        if (data[offset] > 100) {
            // plain soldiers — phase carries the army type
            this.type  = (byte)100;
            this.phase = (byte)(data[offset] - 100);
            // Plain soldiers use rows 0..3, player generals 1..10 use rows 4..13, and enemy
            // generals 51..59 use rows 14..22. For example, 10 + 3 = 13 and 51 - 37 = 14, so the
            // rows are contiguous.
            this.baseAttack  = BattleCanvas.ai[phase - 1][0];
            this.baseDefense = BattleCanvas.ai[phase - 1][1];
            this.baseSpeed   = BattleCanvas.ai[phase - 1][2];
            this.baseMorale  = BattleCanvas.ai[phase - 1][3];
        } else {
            this.type  = data[offset];
            this.phase = 1;
            if (this.type > 50) {
                // enemy faction unit
                this.baseAttack  = BattleCanvas.ai[type - 37][0];
                this.baseDefense = BattleCanvas.ai[type - 37][1];
                this.baseSpeed   = BattleCanvas.ai[type - 37][2];
                this.baseMorale  = BattleCanvas.ai[type - 37][3];
            } else {
                // player-side unit
                this.baseAttack  = BattleCanvas.ai[type + 3][0];
                this.baseDefense = BattleCanvas.ai[type + 3][1];
                this.baseSpeed   = BattleCanvas.ai[type + 3][2];
                this.baseMorale  = BattleCanvas.ai[type + 3][3];
            }
        }
        this.side      = data[offset + 1];
        this.tactic    = data[offset + 2];
        this.formation = data[offset + 3];
        if (this.type > 0 && this.type < 100) {
            this.extra = (byte)MIDMain.getCooldown(type);
        } else if (phase == 4) {
            this.extra = 25;  // supply unit gets skill 25
        }
        // level must be set before the refresh calls, because both scale by level.
        this.level = 1;
        refreshSpeed();    // sets attack from getSpeed()
        refreshMorale();   // sets defense from getMorale()
        this.moved     = 0;
        this.statusFlags = 0;
        this.experience = 0;
        // Must run after phase is set, since the slot values depend on it.
        setSlotValues();
    }

    // -------------------------------------------------------------------------
    // Alternate initialiser — sets up a general directly from its id; the side
    // follows from the id and everything else is reset.
    // -------------------------------------------------------------------------
    public void initType(int id) {
        this.type  = (byte)id;
        this.phase = 1;
        if (this.type > 50) {
            // enemy faction unit
            this.baseAttack  = BattleCanvas.ai[type - 37][0];
            this.baseDefense = BattleCanvas.ai[type - 37][1];
            this.baseSpeed   = BattleCanvas.ai[type - 37][2];
            this.baseMorale  = BattleCanvas.ai[type - 37][3];
            this.side        = 1;
        } else {
            // player-side unit
            this.baseAttack  = BattleCanvas.ai[type + 3][0];
            this.baseDefense = BattleCanvas.ai[type + 3][1];
            this.baseSpeed   = BattleCanvas.ai[type + 3][2];
            this.baseMorale  = BattleCanvas.ai[type + 3][3];
            this.side        = 0;
        }
        // Unlike parseRecord, attack and defense are zeroed rather than refreshed; they stay 0
        // until refreshSpeed and refreshMorale run.
        this.tactic    = 0;
        this.formation = 0;
        this.extra     = (byte)MIDMain.getCooldown(type);
        this.attack    = 0;
        this.defense   = 0;
        this.moved     = 0;
        this.statusFlags = 0;
        this.level     = 1;
        this.experience = 0;
        setSlotValues();
    }

    // Recompute attack from the level-scaled speed
    public void refreshSpeed() {
        this.attack = getSpeed();
    }

    // Recompute defense from the level-scaled morale
    public void refreshMorale() {
        this.defense = getMorale();
    }

    // Returns one of the two slot values for the given slot.
    // Once moved is non-zero the choice depends on army type and side.
    public int getSlotValue(int slot) {
        // While the unit has not moved, slot selects directly. After that, the slot argument is
        // ignored and the army type and side decide.
        if (moved == 0 && (slot == 0 || slot == 1)) {
            return slotValues[slot];
        }
        if (phase >= 3) {
            // archers (3) and supply (4): player uses slot 1, enemy uses slot 0
            return (side == 0) ? slotValues[1] : slotValues[0];
        }
        return (side == 0) ? slotValues[0] : slotValues[1];
    }

    // Advance to the next army type (wraps 3 and above back to 1)
    public void nextPhase() {
        // This cycles 1 → 2 → 3 → 1. A supply unit (4) or phase 0 also moves to 1.
        if (phase >= 3) phase = 0;
        phase++;
        setSlotValues();
    }

    // Effective attack stat including level bonus
    // Formula: base + (level-1) * (base + 30) / 10
    public short getAttack() {
        if (type == 100) {
            // Example: base 50 at level 3 gives 50 + 2 × 80 / 10 = 66. The division truncates.
            return (short)(baseAttack + (level - 1) * (baseAttack + 30) / 10);
        }
        int a;
        switch (phase) {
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
        switch (phase) {
            case 1:  d = baseDefense - 4; break;  // cavalry: -4 penalty
            case 2:  d = baseDefense + 4; break;  // infantry: +4 bonus
            default: d = baseDefense;     break;
        }
        return (short)(d + (level - 1) * (d + 20) / 10);
    }

    // Effective morale stat including level bonus
    public short getMorale() {
        if (type == 100) {
            // Plain soldiers have morale only as supply units: 20 at level 1, plus 1 per level.
            if (phase == 4) return (short)(20 + (level - 1));  // supply unit morale
            return (short)0;
        }
        return (short)(baseMorale + (level - 1));
    }

    // Effective speed stat including level bonus
    // Formula: base + (level-1) * (base + 30) / 10
    public short getSpeed() {
        // Unlike attack and defense, this has no army-type or soldier special case.
        return (short)(baseSpeed + (level - 1) * (baseSpeed + 30) / 10);
    }

    // Set movePoints, damage, and slot values based on the current army type.
    // slotValues[0] is the primary value; slotValues[1] is the secondary (+1).
    private void setSlotValues() {
        // Any phase other than 2, 3 or 4, including 0, gets the phase-1 values.
        switch (phase) {
            case 2:
                movePoints = 3;
                damage     = 8;
                slotValues[0] = 2;
                break;
            case 3:
                movePoints = 3;
                damage     = 20;
                slotValues[0] = 4;
                break;
            case 4:
                movePoints = 2;
                damage     = 8;
                slotValues[0] = 0;
                break;
            default:
                movePoints = 4;
                damage     = 4;
                slotValues[0] = 6;
                break;
        }
        // For example, phase 3 gives slot values 4 and 5, and phase 4 gives 0 and 1.
        slotValues[1] = (byte)(slotValues[0] + 1);
    }

    // -------------------------------------------------------------------------
    // Deserialisation — restores the unit from a 20-byte record written by toBytes().
    // All fields are stored explicitly rather than derived from type/phase/side.
    // -------------------------------------------------------------------------
    public void readFrom(byte[] data, int offset) {
        this.type        = data[offset];
        // Byte 1 packs phase into the low 6 bits and side into the bits above, so a round trip
        // needs phase below 64 and side 0 or 1. Side 1 gives 0x40; a larger side would set the
        // sign bit and read back negative.
        this.phase       = (byte)(data[offset + 1] & 0x3F);
        this.side        = (byte)(data[offset + 1] >> 6);
        this.baseSpeed   = MIDMain.readShort(data, offset + 2);
        this.attack      = MIDMain.readShort(data, offset + 4);
        this.baseAttack  = MIDMain.readShort(data, offset + 6);
        this.baseDefense = MIDMain.readShort(data, offset + 8);
        this.baseMorale  = MIDMain.readShort(data, offset + 10);
        // Working attack and defense are restored as saved, not recomputed, so their current
        // values survive a save.
        this.defense     = MIDMain.readShort(data, offset + 12);
        this.extra       = data[offset + 14];
        this.level       = data[offset + 15];
        this.tactic      = data[offset + 16];
        this.formation   = data[offset + 17];
        this.moved       = data[offset + 18];
        this.experience  = data[offset + 19];
        // statusFlags is not part of the record, so it always comes back as 0, and the slot values
        // are rebuilt from phase.
        statusFlags      = 0;
        setSlotValues();
    }

    // -------------------------------------------------------------------------
    // Reads tactic/formation from a map entry (same layout as parseRecord)
    // and resets moved/statusFlags/attack/defense.
    // -------------------------------------------------------------------------
    public void readExtras(byte[] data, int offset) {
        this.tactic    = data[offset + 2];
        this.formation = data[offset + 3];
        this.moved     = 0;
        this.statusFlags = 0;
        // This replaces the current attack and defense with the level-scaled values.
        refreshSpeed();
        refreshMorale();
    }

    // -------------------------------------------------------------------------
    // Serialisation — writes current state into a 20-byte record.
    // -------------------------------------------------------------------------
    public byte[] toBytes() {
        byte[] data = new byte[20];
        data[0] = type;
        // Field offsets must stay in step with readFrom: baseSpeed sits at 2 and the working
        // attack at 4, which is not the order the fields are declared in.
        data[1] = (byte)(phase + (side << 6));
        MIDMain.writeShort(data, 2,  baseSpeed);
        MIDMain.writeShort(data, 4,  attack);
        MIDMain.writeShort(data, 6,  baseAttack);
        MIDMain.writeShort(data, 8,  baseDefense);
        MIDMain.writeShort(data, 10, baseMorale);
        MIDMain.writeShort(data, 12, defense);
        data[14] = extra;
        data[15] = level;
        data[16] = tactic;
        data[17] = formation;
        data[18] = moved;
        // Only the low byte of experience is kept, so values outside -128..127 do not round-trip.
        data[19] = (byte)experience;
        return data;
    }
}
