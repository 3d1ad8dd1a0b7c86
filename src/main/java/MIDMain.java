/*
 * A MIDlet that keeps one Display and one BattleCanvas in static fields, so the game survives
 * pause and restart, together with static helpers that the rest of the game calls. It measures
 * text for line wrapping, encodes little-endian UTF-16 strings and little-endian shorts and ints
 * in byte arrays, and maps numeric ids to Chinese display text and skill tuning values. Unit reads
 * and writes its 20-byte save record through readShort and writeShort, and it takes a general's
 * skill from getGeneralSkill.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// MIDP MIDlet entry point
public class MIDMain extends MIDlet {
    /**
     * Set on every startApp call; destroyApp uses it, so destroyApp needs startApp to have run
     * first.
     */
    public static Display display;
    /**
     * Being public and static, it lets any class reach the running canvas as MIDMain.game.
     */
    public static BattleCanvas game;

    static { System.gc(); }

    /**
     * Nothing is released or stopped on pause, so the canvas and its state stay as they are until
     * startApp runs again.
     */
    protected void pauseApp() {}

    /**
     * The lifecycle can call this again after a pause; the BattleCanvas built at the first call
     * is kept, so the game goes on.
     */
    protected void startApp() {
        display = Display.getDisplay(this);
        if (game == null) {
            game = new BattleCanvas(this);
        }
    }

    protected void destroyApp(boolean unconditional) {
        // The current screen is cleared before notifyDestroyed tells the platform the MIDlet has
        // finished.
        display.setCurrent(null);
        notifyDestroyed();
    }

    // -------------------------------------------------------------------------
    // Text layout helper — returns the length of the first line that fits within
    // pixelWidth when rendered with font f.  Honours embedded '\n' characters
    // (the returned length then includes the newline).
    // If softWrap is true the line is broken at the last character that is
    // below '0' or outside ASCII.
    // Returns 0 if the whole string fits without wrapping.
    public static int measureWrapBreak(String s, Font f, int pixelWidth, boolean softWrap) {
        // breakAt holds the index of the last character that fitted, and stays 0 before any
        // character has been measured.
        int breakAt = 0;
        int accumWidth = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                // A newline at index 0 gives 1. Otherwise breakAt is i - 1, so breakAt + 2 equals
                // i + 1, the length up to and including the newline. For "ab\n", the newline is
                // found at i = 2 with breakAt = 1, which returns 3.
                return (i == 0 ? breakAt + 1 : breakAt + 2);
            }
            accumWidth += f.charWidth(s.charAt(i));
            // If the very first character is too wide, breakAt is 0 and the method returns 1, so
            // each call returns at least one character and a caller's wrapping loop keeps moving
            // forward.
            if (accumWidth > pixelWidth) {
                if (softWrap) {
                    // walk back to the last character below '0' or outside ASCII
                    for (int j = breakAt; j >= 0; j--) {
                        if (s.charAt(j) < '0' || s.charAt(j) >= 128) {
                            breakAt = j;
                            break;
                        }
                    }
                }
                return breakAt + 1;
            }
            breakAt = i;
        }
        // Zero is also returned for an empty string, so callers must treat 0 as "no break" and not
        // as a length.
        return 0;
    }

    // -------------------------------------------------------------------------
    // Little-endian UTF-16 string encoding / decoding; decoding stops at a 0 char
    public static String readUtf16String(byte[] data, int start, int end) {
        StringBuffer buf = new StringBuffer();
        // end is inclusive and data[i + 1] is read, so end is the index of the last character's
        // low byte and data must reach end + 1.
        for (int i = start; i <= end; i += 2) {
            // A 0x0000 pair ends the string early; any bytes after it are ignored.
            if (data[i] == 0 && data[i + 1] == 0) break;
            // The low byte is masked to 0..255. The sign-extended high byte loses its extra bits
            // in the char cast. For example, 0x41, 0x00 gives 'A'.
            char ch = (char)((data[i] & 0xFF) | (data[i + 1] << 8));
            buf.append(ch);
        }
        return new String(buf);
    }

    public static byte[] toUtf16Bytes(String s) {
        int len = s.length();
        // Two bytes are written per character and no 0 terminator is added, so "A" becomes {0x41,
        // 0x00}.
        byte[] out = new byte[len << 1];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            out[pos++] = (byte)(c & 0xFF);
            out[pos++] = (byte)(c >> 8);
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Little-endian integer / short serialisation helpers
    public static void writeShort(byte[] buf, int offset, short val) {
        buf[offset]     = (byte)(val & 0xFF);
        buf[offset + 1] = (byte)((val >> 8) & 0xFF);
    }

    public static short readShort(byte[] buf, int offset) {
        // Adding 256 turns a negative byte into 0..255. For example, 0x34, 0x12 reads as 0x1234,
        // and 0xFF, 0xFF comes back as -1 after the short cast.
        int lo = buf[offset];     if (lo < 0) lo += 256;
        int hi = buf[offset + 1]; if (hi < 0) hi += 256;
        return (short)(lo + (hi << 8));
    }

    public static void writeInt(byte[] buf, int offset, int val) {
        buf[offset]     = (byte)(val & 0xFF);
        buf[offset + 1] = (byte)((val >> 8) & 0xFF);
        buf[offset + 2] = (byte)((val >> 16) & 0xFF);
        // No mask is needed here because the byte cast keeps only the low 8 bits.
        buf[offset + 3] = (byte)(val >> 24);
    }

    public static int readInt(byte[] buf, int offset) {
        int b0 = buf[offset];     if (b0 < 0) b0 += 256;
        int b1 = buf[offset + 1]; if (b1 < 0) b1 += 256;
        int b2 = buf[offset + 2]; if (b2 < 0) b2 += 256;
        int b3 = buf[offset + 3]; if (b3 < 0) b3 += 256;
        // b3 << 24 sets the sign bit when the top byte is 0x80 or higher, so negative values
        // written by writeInt read back unchanged.
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    // -------------------------------------------------------------------------
    // Static text lookups
    // -------------------------------------------------------------------------
    public static String getGeneralName(int id) {
        // Ids 1 to 10 and 51 to 59 match Unit, where ids above 50 are taken from the enemy rows;
        // 100 is plain soldiers. Unknown ids give an empty string.
        switch (id) {
            case  1: return "刘邦";
            case  2: return "萧何";
            case  3: return "曹参";
            case  4: return "张良";
            case  5: return "樊哙";
            case  6: return "周勃";
            case  7: return "灌婴";
            case  8: return "夏侯婴";
            case  9: return "韩信";
            case 10: return "王陵";
            case 51: return "项羽";
            case 52: return "范增";
            case 53: return "钟离昧";
            case 54: return "季布";
            case 55: return "龙且";
            case 56: return "项庄";
            case 57: return "周兰";
            case 58: return "虞子期";
            case 59: return "桓楚";
            case 100: return "士兵";
        }
        return "";
    }

    /**
     * This uses the same general ids as getGeneralName, but id 100 has no case and gives an empty
     * string.
     */
    public static String getBattleMessage(int id) {
        switch (id) {
            case  1: return "哎,竟然失败了。";
            case  2: return "怎么会这样。主公多保重啊。";
            case  3: return "对不起，主公。我先撤了。";
            case  4: return "我的兵法怎么不够用啊!";
            case  5: return "哇呀呀,我还要大战三百回合!";
            case  6: return "大丈夫理当战死沙场。";
            case  7: return "我还会再来的。";
            case  8: return "都怪我武艺不精啊。";
            case  9: return "哎，还是棋差一招。";
            case 10: return "下次一定要报仇！";
            // enemy faction responses
            case 51: return "我不甘心!";
            case 52: return "三十六计，走为上计！";
            case 53: return "不行了,撤退撤退!";
            case 54: return "嘿! 真不甘心啊!";
            case 55: return "留得青山在，不怕没柴烧!";
            case 56: return "啊,中箭了~~~";
            case 57: return "居然败在你的手上!";
            case 58: return "撤退吧，敌人太强大了!";
            case 59: return "哎，没法打了。";
        }
        return "";
    }

    /**
     * Types 1 to 4 match Unit.armyType, whose other values are set in Unit.setArmyTypeValues.
     */
    public static String getArmyTypeName(int type) {
        switch (type) {
            case 1: return "骑兵";
            case 2: return "步兵";
            case 3: return "弓兵";
            case 4: return "粮队";
        }
        return "";
    }

    /**
     * Map block codes 0 to 35 are grouped so that several codes share one terrain name; codes
     * outside that range give an empty string.
     */
    public static String getTerrainName(int block) {
        switch (block) {
            case  0: case 1: case 2:  return "草地";
            case  3: case 5:          return "砖地";
            case  4:                  return "泥地";
            case  6: case 7:          return "桥";
            case  8:                  return "河流";
            case  9:                  return "村庄";
            case 10: case 11: case 12: return "树林";
            case 13: case 14:         return "山";
            case 15: case 16: case 17: case 18: return "栅栏";
            case 19: case 20: case 21: case 22: case 23:
            case 24: case 25: case 26: case 27: case 28:
            case 29: case 30: case 31: case 32: case 33: return "城墙";
            case 34: case 35:         return "军旗";
        }
        return "";
    }

    /**
     * Strategies are offset by one from skills: strategy 2 is skill 1 and strategy 26 is skill 25.
     * Any other value falls through to getSkillName's fallback.
     */
    public static String getStrategyName(int type) {
        if (type == 0) return "进攻";
        if (type == 1) return "防守";
        return getSkillName(type - 1);
    }

    /**
     * Unlike the other lookups, an unknown id gives a non-empty fallback string.
     */
    public static String getSkillName(int id) {
        switch (id) {
            case  1: return "合攻";
            case  2: return "围攻";
            case  3: return "群攻";
            case  4: return "百人敌";
            case  5: return "千人敌";
            case  6: return "万人敌";
            case  7: return "奋力斩";
            case  8: return "全力斩";
            case  9: return "拼命斩";
            case 10: return "十步穿杨";
            case 11: return "百步穿杨";
            case 12: return "千步穿杨";
            case 13: return "迷惑";
            case 14: return "迷乱";
            case 15: return "迷魂";
            case 16: return "火焰";
            case 17: return "烈焰";
            case 18: return "暴焰";
            case 19: return "洪水";
            case 20: return "洪流";
            case 21: return "洪涛";
            case 22: return "救助";
            case 23: return "救援";
            case 24: return "救命";
            case 25: return "大补给";
        }
        return "无";
    }

    // -------------------------------------------------------------------------
    // Skill tuning table — indexed 1..25 matching getSkillName()
    // -------------------------------------------------------------------------

    // Cells a skill reaches, counted along BattleCanvas.neighborOffsets; 0 for unknown ids
    public static int getSkillRange(int id) {
        // For example, general 9 has skill 1 (see getGeneralSkill), which gives a range of 8.
        // Skills 10, 11 and 12 give 12, 24 and 40.
        switch (id) {
            case  1: case  2: case  3: case 4: case 5: case 6:
            case 13: case 16: case 19: case 22:           return 8;
            case  7: case  8: case  9:                     return 4;
            case 10: case 14: case 17: case 20: case 23:  return 12;
            case 11:                                       return 24;
            case 12:                                       return 40;
            case 15: case 18: case 21: case 24: case 25:  return 20;
        }
        return 0;
    }

    // Cells around the target that a skill takes in, counted the same way; 0 for unknown ids
    public static int getSkillArea(int id) {
        // Ids 7 to 13 and 22 to 24 return 0 as well, so a 0 here does not by itself mean the id is
        // unknown.
        switch (id) {
            case  1: case 2: case 3: case 4: case 5: case 6: case 25: return 8;
            case  7: case 8: case 9:                                   return 0;
            case 10: case 11: case 12: case 22: case 23: case 24:     return 0;
            case 13:                                                   return 0;
            case 14:                                                   return 4;
            case 15:                                                   return 8;
            case 16: case 19:                                         return 4;
            case 17: case 20:                                         return 4;
            case 18: case 21:                                         return 8;
        }
        return 0;
    }

    // Skill id given to a general (general ids as in getGeneralName())
    public static int getGeneralSkill(int id) {
        // Unit stores this value in a byte. Ids without a case, including 100, get 0, while Unit
        // itself gives supply soldiers skill 25. For example, general 5 gets skill 7, which has a
        // range of 4 and an area of 0.
        switch (id) {
            case  1: return 13;
            case  2: return 16;
            case  3: return 22;
            case  4: return 19;
            case  5: return 7;
            case  6: return 4;
            case  7: return 7;
            case  8: return 10;
            case  9: return 1;
            case 10: return 4;
            case 51: return 4;
            case 52: return 13;
            case 53: return 7;
            case 54: return 10;
            case 55: return 4;
            case 56: return 1;
            case 57: return 16;
            case 58: return 19;
            case 59: return 22;
        }
        return 0;
    }
}
