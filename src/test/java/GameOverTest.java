import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {

    /** A full board but for two cells: the next move leaves no room for three new balls. */
    @Test
    public void gameOverLeadsToTheNameEntryAndTheHighScoreTable() throws Exception {
        Game.toMainMenu();
        int[] cells = Game.fullBoard();
        cells[0] = 255;
        cells[80] = 255;
        Game.autoSave(5000, 0, cells);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Continue"));
        Game.press(Game.FIRE);
        Thread.sleep(1000);
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE, Game.LEFT, Game.FIRE);
        Thread.sleep(1500);

        // The name: B, then RIGHT repeats it; then the score SMS offer of a mode-0 game, left with CONT.
        Game.press(Game.UP, Game.RIGHT, Game.FIRE);
        Thread.sleep(1000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> UiUtil.scoreLines != null);
        assertEquals("BB    [ 005000", UiUtil.scoreLines[0]);
        assertEquals("ACE     000600", UiUtil.scoreLines[1]);
        assertEquals("EMBER   000200", UiUtil.scoreLines[5]);
        assertEquals("BB    [ 005000", Game.record("HighScores", 1));
        assertNull("a finished game leaves no autosave", recordStoreOrNull());
    }

    private static RecordStore recordStoreOrNull() {
        try {
            return RecordStore.openRecordStore("AutoSave", false);
        } catch (Exception e) {
            return null;
        }
    }
}
