/*
 * Checks the main menu reached from the splash screens, Exit from it, and the screen shown when
 * the display is too small.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        Game.toMainMenu();
        assertArrayEquals(new String[] {"Play", "Options", "Scores", "Help", "About", "More games", "Tell a friend", "Exit"},
                UiUtil.menuLabels);
        // Exit carries the value 99, and each other entry its index.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 99}, UiUtil.menuValues);
        // UP wraps from Play to Exit, and FIRE ends the midlet.
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(() -> MainCanvas.soundManager == null);
    }

    @Test
    public void aScreenBelow209x217ShowsTheResolutionError() throws Exception {
        // 208 pixels wide is just under the 209 minimum.
        Game.start(208, 320);
        Thread.sleep(1500);
        // The bottom-right pixel is blue, and no menu is open.
        assertEquals(0x0000FF, Game.pixel(207, 319));
        assertNull(UiUtil.menuLabels);
        Game.press(Game.FIRE);
    }
}
