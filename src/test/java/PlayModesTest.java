import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayModesTest {

    /** Starts a new game in each mode from the menu, then plays a prepared board: the moved ball completes a line. */
    @Test
    public void eachModeMovesABallAndScoresALine() throws Exception {
        Game.toMainMenu();
        // The expected score after the line, by mode.
        int[] scores = {51, 41, 51, 102};
        for (int mode = 0; mode < 4; mode++) {
            Game.press(Game.FIRE);
            Game.waitFor(() -> Game.inMenu("Lines") || Game.inMenu("Continue"));
            // Once an autosave exists, the mode menu starts with Continue, moving every mode down
            // one entry.
            Game.choose(mode + (Game.inMenu("Continue") ? 1 : 0));
            Thread.sleep(1000);
            // Going back from a new game saves it, so byte 5 shows which mode was started.
            Game.pauseMenu(2);
            Game.waitFor(() -> Game.inMenu("Play"));
            assertEquals(mode, Game.record("AutoSave")[5]);

            // A red ball at the cursor's cell (4,4), and a line of four (mode 1: three of a square) for it.
            int[] cells = Game.emptyBoard();
            cells[4 * 9 + 4] = 0;
            int[] line = mode == 1 ? new int[] {7 * 9 + 5, 7 * 9 + 6, 8 * 9 + 6} : new int[] {8 * 9, 8 * 9 + 1, 8 * 9 + 2, 8 * 9 + 3};
            for (int cell : line) {
                cells[cell] = 0;
            }
            Game.autoSave(0, mode, cells);
            Game.continueGame();
            // FIRE picks the ball at (4,4) and four DOWNs take the cursor to (8,4), which ends the
            // row of cells 72 to 76.
            Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
            if (mode == 1) {
                // In mode 1, (8,5) completes the 2x2 square with cells 68, 69 and 78.
                Game.press(Game.RIGHT);
            }
            Game.press(Game.FIRE);
            Thread.sleep(3000);
            Game.pauseMenu(2);
            Game.waitFor(() -> Game.inMenu("Play"));

            byte[] saved = Game.record("AutoSave");
            assertEquals(scores[mode], Game.score(saved));
            for (int cell : line) {
                // The cleared cells are empty, stored as -1.
                assertEquals(-1, saved[6 + cell]);
            }
        }
    }
}
