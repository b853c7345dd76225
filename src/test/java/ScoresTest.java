/*
 * Opens the Scores screen, checks the first six lines of the default table, and goes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void theScoresScreenShowsTheTableAndGoesBack() throws Exception {
        Game.toMainMenu();
        Game.choose(2);
        Game.waitFor(() -> UiUtil.scoreLines != null);
        // Only the first six lines are compared.
        assertArrayEquals(new String[] {"ACE     000600", "BLAZE   000500", "COMET   000400", "DASH    000300", "EMBER   000200",
            "FLASH   000100"}, Arrays.copyOf(UiUtil.scoreLines, 6));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.inMenu("Play"));
        // Leaving the screen clears scoreLines.
        assertNull(UiUtil.scoreLines);
    }
}
