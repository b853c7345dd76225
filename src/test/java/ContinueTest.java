/*
 * Checks that a board written to the AutoSave store comes back unchanged after it is continued and
 * left through the pause menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void theAutosavedBoardComesBack() throws Exception {
        Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor(() -> UiUtil.menuLabels != null && UiUtil.menuCount == 5);
        assertEquals("Lines", UiUtil.menuLabels[0]);
        // UP wraps from the first entry to the last, whose FIRE leads back to the main menu.
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Play"));

        // Balls of each colour and three coming balls (frame 3), in the colour-changing mode.
        int[] cells = Game.emptyBoard();
        for (int i = 0; i < 5; i++) {
            cells[i * 10] = i * 18;
        }
        cells[8] = 3;
        cells[80] = 18 + 3;
        cells[72] = 36 + 3;
        // Mode 2 at score 1234, with the coming balls in cells 8, 80 and 72.
        Game.autoSave(1234, 2, cells);
        byte[] saved = Game.record("AutoSave");
        Game.continueGame();
        Game.pauseMenu(2);
        Game.waitFor(() -> Game.inMenu("Play"));
        // Leaving by the pause menu saves again, and the bytes must match, frames of the coming
        // balls included.
        assertArrayEquals(saved, Game.record("AutoSave"));
    }
}
