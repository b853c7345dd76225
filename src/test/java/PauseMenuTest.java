/*
 * Walks a continued game through the four pause-menu entries in turn: continue, restart, back to
 * the main menu, and quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void continueRestartMainMenuAndQuit() throws Exception {
        Game.toMainMenu();
        // A full board whose top row is empty, at 500 points.
        int[] board = Game.fullBoard();
        Arrays.fill(board, 0, 9, 255);
        Game.autoSave(500, 0, board);
        Game.continueGame();

        Game.pauseMenu(0);
        // Continue closes the menu and leaves the game running.
        Game.waitFor(() -> UiUtil.menuLabels == null);
        assertFalse(Game.canvas().interrupted);

        Game.pauseMenu(1);
        Thread.sleep(500);
        Game.pauseMenu(2);
        Game.waitFor(() -> Game.inMenu("Play"));
        // Restart and then the main menu save a new game, with a score of 0.
        byte[] restarted = Game.record("AutoSave");
        assertEquals(0, Game.score(restarted));
        int balls = 0;
        // Cells start at byte 6 of the record, and -1 is an empty 255.
        for (int i = 6; i < restarted.length; i++) {
            balls += restarted[i] == -1 ? 0 : 1;
        }
        assertEquals("a new board: three balls and three coming", 6, balls);

        Game.continueGame();
        Game.pauseMenu(3);
        Game.waitFor(() -> MainCanvas.soundManager == null);
        // Quitting keeps the restarted board as it was saved.
        assertEquals(Arrays.toString(restarted), Arrays.toString(Game.record("AutoSave")));
        assertNull(UiUtil.menuLabels);
    }
}
