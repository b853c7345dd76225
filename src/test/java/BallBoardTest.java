/*
 * Drives a BallBoard directly, with the game thread parked, by loading 81 cell bytes, moving the
 * cursor with GameCanvas key masks and running update ticks while adding up the points each tick
 * returns. load builds the board and resets the tracked cursor and score, select walks the cursor
 * one cell per key press and fires, and move chains two selections and then 60 ticks so that
 * animations and clears finish. A cell reads back through save as 255 when empty, or as colour
 * times 18 plus the ball's animation frame. The tests cover paths, line and square clears,
 * scoring, saving coming balls and game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BallBoardTest {

    /**
     * Frame-0 cell values; colours are 18 apart because each ball has 18 animation frames.
     */
    private static final int RED = 0, GREEN = 18;
    private BallBoard board;
    /**
     * Where the board's cursor is taken to be; select counts from here instead of reading it from
     * the board.
     */
    private int cursorX, cursorY;
    /**
     * Sum of every value update returned since the last load, so a test can check the points of
     * one move.
     */
    private int score;

    @BeforeClass
    public static void startGame() throws Exception {
        // Leaves a running midlet whose game thread is parked, so the images and fonts exist but
        // the game loop does not touch the boards built here.
        Game.startParked();
    }

    private static BallBoard newBoard(int mode) throws Exception {
        // Each test board fills a 240x320 area and takes the cursor and soft-key images and the
        // text font.
        return new BallBoard(240, 320, new int[] {0, 0, 240, 320}, 0, mode,
                new Image[] {Image.createImage("/Cursor.png"), Image.createImage("/SoftKeyTri.png")}, MainCanvas.fonts[1], false);
    }

    /** A board of the given mode with red balls at the given cells (x, y pairs), as load() takes a saved one. */
    private void load(int mode, int[] cells, int... red) throws Exception {
        board = newBoard(mode);
        for (int i = 0; i < red.length; i += 2) {
            // Cells are row-major, y * 9 + x; the pair (4, 6), for example, lands at index 58.
            cells[red[i + 1] * 9 + red[i]] = RED;
        }
        // The cast turns 255 into -1, which is why cell() masks the byte back.
        byte[] saved = new byte[81];
        for (int i = 0; i < 81; i++) {
            saved[i] = (byte) cells[i];
        }
        board.load(saved);
        board.handleKeys(0);
        // After load the cursor is taken to sit on the centre cell.
        cursorX = 4;
        cursorY = 4;
        score = 0;
    }

    /** As the keys do in the jump move style: the cursor to a cell, then select. */
    private void select(int x, int y) throws Exception {
        // One press per cell: 0x20 and 0x4 are GameCanvas RIGHT_PRESSED and LEFT_PRESSED, and 0x40
        // and 0x2 below are DOWN_PRESSED and UP_PRESSED.
        for (; cursorX != x; cursorX += Integer.signum(x - cursorX)) {
            key(x > cursorX ? 0x20 : 0x4);
        }
        for (; cursorY != y; cursorY += Integer.signum(y - cursorY)) {
            key(y > cursorY ? 0x40 : 0x2);
        }
        // 0x100 is FIRE_PRESSED.
        key(0x100);
    }

    private void key(int mask) throws Exception {
        // Press, one tick, then release, so the next press of the same key is seen as new.
        board.handleKeys(mask);
        score += board.update();
        board.handleKeys(0);
    }

    /** Moves a ball and lets the board run until the move and what it clears are over. */
    private void move(int fromX, int fromY, int toX, int toY) throws Exception {
        select(fromX, fromY);
        select(toX, toY);
        // 60 ticks of 50 ms are three seconds of game time.
        for (int tick = 0; tick < 60; tick++) {
            score += board.update();
        }
    }

    private int cell(int x, int y) {
        // Undoes the signed byte, so an empty cell reads 255 and not -1.
        return board.save()[y * 9 + x] & 0xFF;
    }

    @Test
    public void pathFindingGoesAroundBallsAndNotThroughThem() throws Exception {
        // Three balls at (3,6), (4,6) and (5,6) block the straight way down, so the ball must go
        // round them; a move that clears nothing scores 1.
        load(0, Game.emptyBoard(), 4, 4, 3, 6, 4, 6, 5, 6, 4, 1);
        move(4, 4, 4, 8);
        assertEquals(RED, cell(4, 8));
        assertEquals(1, score);

        // Cells 1 and 9 are (1,0) and (0,1), which shut the corner (0,0) off from the rest of the
        // board.
        int[] walled = Game.emptyBoard();
        walled[1] = GREEN;
        walled[9] = GREEN;
        load(0, walled, 4, 4);
        move(4, 4, 0, 0);
        assertEquals(255, cell(0, 0));
        // Dividing by 18 and multiplying back drops the bounce frame and leaves the colour.
        assertEquals("still selected, bouncing", RED, cell(4, 4) / 18 * 18);
        assertEquals(0, score);
    }

    @Test
    public void linesOfFiveClearInRowsColumnsAndBothDiagonals() throws Exception {
        // Each row holds four red balls and then the ball to move: a row, a column and both
        // diagonals.
        int[][] lines = {
            {0, 8, 1, 8, 2, 8, 3, 8, 4, 4}, {8, 0, 8, 1, 8, 2, 8, 3, 4, 4}, {0, 0, 1, 1, 2, 2, 3, 3, 4, 8}, {8, 0, 7, 1, 6, 2, 5, 3, 4, 8}};
        // The ball at (4,4) goes to (4,8) or (8,4); for the diagonals the ball at (4,8) goes to
        // (4,4), their fifth cell.
        int[][] moves = {{4, 4, 4, 8}, {4, 4, 8, 4}, {4, 8, 4, 4}, {4, 8, 4, 4}};
        for (int i = 0; i < lines.length; i++) {
            load(0, Game.emptyBoard(), lines[i]);
            move(moves[i][0], moves[i][1], moves[i][2], moves[i][3]);
            // 51 is 50 for five balls plus the 1 for the move.
            assertEquals("line " + i, 51, score);
            for (int j = 0; j < 8; j += 2) {
                assertEquals("line " + i, 255, cell(lines[i][j], lines[i][j + 1]));
            }
            // The moved ball is part of the line, so its destination is cleared too.
            assertEquals(255, cell(moves[i][2], moves[i][3]));
        }
    }

    @Test
    public void squaresClearInMode1WhereLinesDoNot() throws Exception {
        // Three of a 2x2 square at (5,7), (6,7) and (6,8); the ball moved to (5,8) completes it,
        // scoring 40 plus the move.
        load(1, Game.emptyBoard(), 5, 7, 6, 7, 6, 8, 4, 4);
        move(4, 4, 5, 8);
        assertEquals(41, score);
        assertEquals(255, cell(6, 8));

        // Five in a row in mode 1 only scores the move and stays on the board.
        load(1, Game.emptyBoard(), 0, 8, 1, 8, 2, 8, 3, 8, 4, 4);
        move(4, 4, 4, 8);
        assertEquals(1, score);
        assertEquals(RED, cell(0, 8));
    }

    @Test
    public void longerLinesScoreOnTheBonusScaleAndMode3Doubles() throws Exception {
        // The diagonal from (0,0) to (4,4) gets its sixth ball at (5,5).
        load(0, Game.emptyBoard(), 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 8);
        move(5, 8, 5, 5);
        assertEquals("six from the corner: 5 * 15 and the move", 76, score);
        assertEquals(255, cell(0, 0));

        // The ball dropped into the gap at (4,8) makes a row of six; 152 is twice the mode-0 score
        // of 76.
        load(3, Game.emptyBoard(), 0, 8, 1, 8, 2, 8, 3, 8, 5, 8, 4, 4);
        move(4, 4, 4, 8);
        assertEquals(152, score);
    }

    @Test
    public void aBoardSavedAsTheNextBallsComeInLoadsWithThreeNextBalls() throws Exception {
        // Three red next balls: the move makes them grow, and three new ones come, at each tick saved and loaded.
        int[] cells = Game.emptyBoard();
        // Frame 3 is a small coming ball.
        cells[0] = RED + 3;
        cells[1] = RED + 3;
        cells[2] = RED + 3;
        load(0, cells, 4, 4);
        select(4, 4);
        select(4, 8);
        // At every tick the board is saved and loaded into a new board, which must still show
        // three coming balls while the old ones grow and new ones appear.
        for (int tick = 0; tick < 60; tick++) {
            board.update();
            BallBoard loaded = newBoard(0);
            loaded.load(board.save());
            int previews = 0;
            for (byte cell : loaded.save()) {
                // An empty cell is -1 as a signed byte, and -1 % 18 is -1, so it is never counted.
                previews += cell % 18 == 3 ? 1 : 0;
            }
            assertEquals("tick " + tick, 3, previews);
        }
    }

    @Test
    public void theGameIsOverWhenThreeNewBallsFindNoRoom() throws Exception {
        // fullBoard places no two same-coloured balls side by side, so nothing clears; moving
        // (1,0) to (0,0) leaves (1,0), 79 and 80 empty, room for three new balls.
        int[] cells = Game.fullBoard();
        cells[0] = 255;
        cells[80] = 255;
        cells[79] = 255;
        load(0, cells);
        move(1, 0, 0, 0);
        assertFalse(board.finished);

        // With 79 full, only two cells are free after the move, one short of three.
        cells = Game.fullBoard();
        cells[0] = 255;
        cells[80] = 255;
        load(0, cells);
        move(1, 0, 0, 0);
        assertTrue(board.finished);
    }
}
