/*
 * Boots the emulator once so fonts exist, then calls MIDMain's static helpers directly:
 * measureWrapBreak's break positions, and round trips through UTF-16 text and little-endian shorts
 * and ints.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MIDMainRulesTest {
    @BeforeAll
    static void fonts() {
        Game.boot();
    }

    @Test
    void measureWrapBreakBreaksAtTheWidthAndCountsTheNewline() {
        Font f = Font.getFont(0, 0, 8);
        int w = f.charWidth('a');
        // Four characters fit exactly in four widths, so the result is 0.
        assertEquals(0, MIDMain.measureWrapBreak("aaaa", f, w * 4, false));
        // A width of 2.5 characters fits only "aa", so the break falls at 2.
        assertEquals(2, MIDMain.measureWrapBreak("aaaa", f, w * 2 + w / 2, false));
        // The newline at index 2 is counted, so the result is 3, just past it.
        assertEquals(3, MIDMain.measureWrapBreak("aa\naa", f, w * 10, false));
        // A leading newline gives 1.
        assertEquals(1, MIDMain.measureWrapBreak("\naa", f, w * 10, false));
        // With the last argument true, the break comes at 3, just past the space, rather than
        // inside the second word.
        assertEquals(3, MIDMain.measureWrapBreak("aa aa", f, f.stringWidth("aa a") + 1, true));
    }

    @Test
    void utf16AndLittleEndianNumbersRoundTrip() {
        byte[] text = MIDMain.toUtf16Bytes("汉A");
        // 'A' sits at byte 2 with its low byte first, so each character takes two little-endian
        // bytes.
        assertEquals(0x41, text[2]);
        assertEquals("汉A", MIDMain.readUtf16String(text, 0, text.length - 1));
        // A zero code unit at bytes 2 and 3 ends the string, so the 0x42 after it is not read.
        assertEquals("A", MIDMain.readUtf16String(new byte[] {0x41, 0, 0, 0, 0x42, 0}, 0, 4));

        byte[] buf = new byte[4];
        MIDMain.writeShort(buf, 0, (short) 0x1234);
        // The low byte comes first: 0x1234 is stored as 0x34, 0x12.
        assertEquals(0x34, buf[0]);
        assertEquals(0x1234, MIDMain.readShort(buf, 0));
        MIDMain.writeShort(buf, 0, (short) -2);
        // A negative short reads back with its sign.
        assertEquals(-2, MIDMain.readShort(buf, 0));
        MIDMain.writeInt(buf, 0, 0x12345678);
        assertEquals(0x78, buf[0]);
        // An int is stored low byte first, from 0x78 in buf[0] up to 0x12 in buf[3].
        assertEquals(0x12, buf[3]);
        assertEquals(0x12345678, MIDMain.readInt(buf, 0));
        MIDMain.writeInt(buf, 0, -123456789);
        assertEquals(-123456789, MIDMain.readInt(buf, 0));
    }
}
