/*
 * Checks BitmapFont string widths for the fixed-width text font and the proportional menu font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startParked();
    }

    @Test
    public void stringWidthsAddGlyphsSpacingAndSpaces() {
        // The text font is fixed width.
        BitmapFont text = MainCanvas.fonts[1];
        assertEquals(0, text.getStringWidth(""));
        // 9-pixel glyph cells drawn 2 pixels apart less; a space is as wide as the first glyph.
        assertEquals(4 * 7, text.getStringWidth("AB C"));
        assertEquals("lower case is drawn upper case", text.getStringWidth("AB C"), text.getStringWidth("ab c"));
        BitmapFont menu = MainCanvas.fonts[0];
        // The menu font is proportional, and a string's width is the sum of its glyphs' widths.
        assertTrue(menu.getStringWidth("WW") > menu.getStringWidth("II"));
        assertEquals(menu.getStringWidth("W") + menu.getStringWidth("I"), menu.getStringWidth("WI"));
    }
}
