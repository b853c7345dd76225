/*
 * Tests two helpers on the game's canvas: the mapping of phone key codes to GameCanvas-style bit
 * masks, and reading CRLF-ended lines from a stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class BinLifeCanvasTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startParked();
    }

    @Test
    public void keysMapToTheGameCanvasMasks() {
        BinLifeCanvas canvas = Game.canvas();
        // The soft keys -6 and -7 get bits 0x10000 and 0x20000, above every GameCanvas mask.
        assertEquals(0x10000L, canvas.keyToMask(-6));
        assertEquals(0x20000L, canvas.keyToMask(-7));
        // Key codes 50, 52, 54, 56 and 53 are the digits 2, 4, 6, 8 and 5, mapped to UP, LEFT,
        // RIGHT, DOWN and FIRE.
        int[] digits = {50, 52, 54, 56, 53};
        long[] masks = {2, 4, 32, 64, 256};
        for (int i = 0; i < digits.length; i++) {
            assertEquals("key " + (char) digits[i], masks[i], canvas.keyToMask(digits[i]));
        }
        // Other keys go by their game action: the arrows and select, and none for 0.
        assertEquals(2L, canvas.keyToMask(-1));
        assertEquals(256L, canvas.keyToMask(-5));
        assertEquals(0L, canvas.keyToMask(48));
    }

    @Test
    public void readLineStopsAtCrLfAndAnEmptyLineEndsTheAnswer() throws Exception {
        // ISO-8859-1 gives one byte per character.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("ACE____-*-600\r\nB\r\n\r\nC\r\n".getBytes("ISO-8859-1")));
        assertEquals("ACE____-*-600", BinLifeCanvas.readLine(in));
        assertEquals("B", BinLifeCanvas.readLine(in));
        // The empty line returns null and ends the answer, so "C" is never read.
        assertNull(BinLifeCanvas.readLine(in));
    }
}
