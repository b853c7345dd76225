import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class UiUtilTest {

    /**
     * MIDP GameCanvas key-state bits: UP_PRESSED is 1 << 1, LEFT 1 << 2, RIGHT 1 << 5, DOWN 1 <<
     * 6, FIRE 1 << 8.
     */
    private static final int UP = 2, LEFT = 4, RIGHT = 32, DOWN = 64, FIRE = 256;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startParked();
    }

    @Test
    public void wrapTextBreaksAtSpacesThatFitAndAtDollars() {
        // The text font is 7 pixels a character.
        assertArrayEquals(new String[] {"AAAA", "BBBB", "CC"}, UiUtil.wrapText("AAAA BBBB CC$", MainCanvas.fonts[1], 30));
        // "$$" gives an empty line; the final "$" adds none.
        assertArrayEquals(new String[] {"AB", "", "CD"}, UiUtil.wrapText("AB$$CD$", MainCanvas.fonts[1], 100));
        // A newline breaks a line just as '$' does.
        assertArrayEquals(new String[] {"A", "BC", "D"}, UiUtil.wrapText("A$BC\nD$", MainCanvas.fonts[1], 100));
    }

    @Test
    public void menusParseTheirItemsAndWrapAround() throws Exception {
        // Each item is a two-digit value, then its label, then '$'. The 1 after the text
        // preselects value 1.
        UiUtil.initMenu("00Play$01Back$99Exit$", 1, 120, 100, 148, 200, 17, 6, MainCanvas.fonts[0], 0, 0,
                new AnimatedSprite("/MenuHighlight.png", 1, 1), 16, 4);
        assertArrayEquals(new String[] {"Play", "Back", "Exit"}, UiUtil.menuLabels);
        assertEquals("preselected by value", 1, UiUtil.selectedIndex);
        // Each press is a key down then up: a key held from before the menu, or held on, counts once.
        int[] keys = {0, UP, 0, UP, 0, DOWN, DOWN, 0, UP};
        // UP from 0 wraps to 2, and DOWN from 2 wraps to 0. The second DOWN in a row is held, not
        // pressed again.
        int[] selected = {1, 0, 0, 2, 2, 0, 0, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            // -1 means nothing is chosen yet.
            assertEquals(-1, UiUtil.updateMenu(keys[i]));
            assertEquals("after key " + i, selected[i], UiUtil.selectedIndex);
        }
        // FIRE returns the selected item's value, not its index.
        assertEquals(99, UiUtil.updateMenu(FIRE));
    }

    @Test
    public void scoresKeepTheirOrderAndTiesGoBelow() throws Exception {
        UiUtil.initScoreStore(6);
        // The rank is the 0-based place in the table of six: 450 goes below 600 and 500.
        assertEquals(2, UiUtil.findScoreRank("000450"));
        UiUtil.insertScore("NEW   [", "000450", 2);
        // A tie with the last entry finds no place, so it gives -1.
        assertEquals(-1, UiUtil.findScoreRank("000100"));
        assertEquals(1, UiUtil.findScoreRank("000600"));
        // Each insert pushes the lower entries down and drops the last, first FLASH and then
        // EMBER.
        UiUtil.insertScore("TOP   #", "000600", 1);
        String[] expected = {"ACE     000600", "TOP   # 000600", "BLAZE   000500", "NEW   [ 000450", "COMET   000400", "DASH    000300"};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], Game.record("HighScores", i + 1));
        }
    }

    @Test
    public void theNameEntryCyclesLettersAndMovesTheCursor() {
        UiUtil.initNameEntry(120, 171, 17, 6, MainCanvas.fonts[1], 0, 0xFF);
        int[] keys = {0, DOWN, 0, DOWN, 0, UP, 0, UP, 0, UP, 0, LEFT, 0, UP, 0, RIGHT, 0, RIGHT, 0};
        for (int key : keys) {
            // No name is returned until FIRE.
            assertNull(UiUtil.updateNameEntry(key));
        }
        // A, space, Z, space, A, B at the first letter; LEFT wraps to the last, which UP makes an A;
        // RIGHT wraps to the first, and RIGHT again copies the B into the blank second letter.
        assertEquals("BB   A", UiUtil.updateNameEntry(FIRE));
    }
}
