/*
 * Calls GameCanvas helpers directly on a game that hideNotify has covered: key polling with
 * repeat, cursor stepping, text wrapping and splitting, packed table fields, and the array stream
 * format. The tests share only the canvas. The input test resets input at both ends so that held
 * keys do not reach other tests.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's own rules, on a running game that the phone has covered (hideNotify). */
public class CanvasRulesTest {

    @BeforeClass
    public static void coveredGame() throws Exception {
        newGame();
        canvas.hideNotify();
        Thread.sleep(200);
        // Clears any key state the game left before the input test starts counting polls.
        canvas.resetInput();
    }

    @Test
    public void pollInputReportsAPressOnceThenRepeatsAfterAGap() {
        canvas.keyPressed(DOWN);
        assertEquals(DOWN, canvas.pollInput());
        // After the first report, a held key reads -1000 for four polls and then repeats on every
        // poll.
        for (int i = 0; i < 4; i++) {
            assertEquals(-1000, canvas.pollInput());
        }
        assertEquals(DOWN, canvas.pollInput());
        assertEquals(DOWN, canvas.pollInput());
        canvas.keyReleased(DOWN);
        // The release lands after the read, so the held key is reported once more.
        assertEquals(DOWN, canvas.pollInput());
        assertEquals(0, canvas.pollInput());
        // A press soon after a release repeats at once, without the gap.
        canvas.keyPressed(UP);
        assertEquals(UP, canvas.pollInput());
        assertEquals(UP, canvas.pollInput());
        canvas.keyReleased(UP);
        // This poll takes the report the release leaves pending, as with DOWN above.
        canvas.pollInput();
        // A tap released before any poll is still reported once.
        canvas.resetInput();
        canvas.keyPressed(LEFT);
        canvas.keyReleased(LEFT);
        assertEquals(LEFT, canvas.pollInput());
        assertEquals(0, canvas.pollInput());
        canvas.resetInput();
    }

    @Test
    public void advanceCursorWrapsOnlyInWrapMode() {
        // Flags 6 wrap at both ends (DOWN from 4 of 5 gives 0, UP from 0 gives 4), while flags 2
        // stop at the ends. So the wrapping comes from the bit of value 4.
        assertEquals(0, GameCanvas.advanceCursor(4, 5, DOWN, 6));
        assertEquals(4, GameCanvas.advanceCursor(0, 5, UP, 6));
        assertEquals(4, GameCanvas.advanceCursor(4, 5, DOWN, 2));
        assertEquals(0, GameCanvas.advanceCursor(0, 5, UP, 2));
        // Left and right move only with bit 0.
        assertEquals(2, GameCanvas.advanceCursor(2, 5, RIGHT, 2));
        assertEquals(3, GameCanvas.advanceCursor(2, 5, RIGHT, 1));
        assertEquals(1, GameCanvas.advanceCursor(2, 5, LEFT, 7));
    }

    @Test
    public void textIsWrappedSplitAndPicked() {
        // At a width of three characters, ten CJK characters break into rows of 3, 3, 3 and 1, and
        // the newline still starts a new row for ab.
        String[] lines = canvas.wrapText("一二三四五六七八九十\nab", canvas.font.stringWidth("一二三"));
        assertArrayEquals(new String[] {"一二三", "四五六", "七八九", "十", "ab"}, lines);
        assertArrayEquals(new String[] {"a", "b"}, canvas.splitLines("a\nb"));
        // A doubled newline is split only at its first newline, so the second stays at the start
        // of the next piece instead of making an empty string.
        assertArrayEquals(new String[] {"a", "\nb"}, canvas.splitLines("a\n\nb"));
        assertArrayEquals(new String[] {"1", "2", "-3"}, canvas.splitChar("1,2,-3", ','));
        assertEquals("c", canvas.getLine("a\nb\nc", 2));
        // An index past the end gives an empty string, and a negative one gives the first line.
        assertEquals("", canvas.getLine("a\nb", 5));
        assertEquals("a", canvas.getLine("a\nb", -1));
        // %0 takes argument 0 and %% gives a single %.
        assertEquals("x 5 %", canvas.formatText("x %0 %%", new String[] {"5"}));
    }

    @Test
    public void accessFieldReadsAndWritesPackedFields() throws Exception {
        Vector table = new Vector();
        table.addElement(new String[] {"name", "bits"});
        table.addElement(new int[] {0, 0x03040201});
        table.addElement(new String[] {"first"});
        table.addElement(new int[] {0, 0, 0xB5});
        String[] text = new String[1];
        canvas.accessField(table, 0, 0, 0, text, false);
        assertEquals("first", text[0]);
        assertEquals(3, canvas.accessField(table, 0, 1, 0, null, false));
        // The field sits in bits 4 to 6 of 0xB5: 0xB5 >> 4 & 7 = 3. Writing 6 there gives 0xE5,
        // and the low 5 is left as it was.
        canvas.accessField(table, 0, 1, 6, null, true);
        assertEquals(0xE5, ((int[]) table.elementAt(3))[2]);
        text[0] = "second";
        canvas.accessField(table, 0, 0, 0, text, true);
        assertEquals("second", ((String[]) table.elementAt(2))[0]);
        // Records and fields that are not there read as 0.
        assertEquals(0, canvas.accessField(table, 1, 1, 0, null, false));
        assertEquals(0, canvas.accessField(table, 0, 2, 0, null, false));
        // The game's item table: 木剑 costs 5 (shown times 10) and is worn in slot 0.
        Vector items = model().tables[0];
        canvas.accessField(items, 1, 0, 0, text, false);
        assertEquals("木剑", text[0]);
        assertEquals(5, canvas.accessField(items, 1, 13, 0, null, false));
    }

    @Test
    public void arraysReadBackAsWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last argument is the element kind: 0 strings, 1 ints, 2 shorts, 3 bytes. readArray
        // is given the same kind to read each one back.
        canvas.writeArray(out, new String[] {"甲", "b"}, 0);
        canvas.writeArray(out, new int[] {-1, 70000}, 1);
        canvas.writeArray(out, new short[] {-2, 3}, 2);
        canvas.writeArray(out, new byte[] {4, -5}, 3);
        // Both null and an empty int array read back as null.
        canvas.writeArray(out, null, 1);
        canvas.writeArray(out, new int[0], 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] {"甲", "b"}, (String[]) canvas.readArray(in, 0, 0));
        assertArrayEquals(new int[] {-1, 70000}, (int[]) canvas.readArray(in, 0, 1));
        assertArrayEquals(new short[] {-2, 3}, (short[]) canvas.readArray(in, 0, 2));
        assertArrayEquals(new byte[] {4, -5}, (byte[]) canvas.readArray(in, 0, 3));
        assertNull(canvas.readArray(in, 0, 1));
        assertNull(canvas.readArray(in, 0, 1));
        // A given count reads that many elements with no length before them.
        in = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 7, 0, 8}));
        // The bytes 0, 7, 0, 8 are two big-endian shorts.
        assertArrayEquals(new short[] {7, 8}, (short[]) canvas.readArray(in, 2, 2));
    }
}
