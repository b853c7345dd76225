/*
 * Plays the last move of a game at 5000 points, enters a name, and checks the high-score table and
 * the AutoSave store afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void gameOverLeadsToTheNameEntryAndTheHighScoreTable() throws Exception {
        Game.toMainMenu();
        Game.playLastMove(5000);

        // The name: B, then RIGHT repeats it; then the score SMS offer of a mode-0 game, left with CONT.
        Game.press(Game.UP, Game.RIGHT, Game.FIRE);
        Thread.sleep(1000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> UiUtil.scoreLines != null);
        // The new score heads the table, and the old entries move down one place: the old top is
        // now second and EMBER is sixth.
        assertEquals("BB    [ 005000", UiUtil.scoreLines[0]);
        assertEquals("ACE     000600", UiUtil.scoreLines[1]);
        assertEquals("EMBER   000200", UiUtil.scoreLines[5]);
        assertEquals("BB    [ 005000", Game.record("HighScores", 1));
        // Opening without create throws when the store is gone, which is reported here as null.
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
