/*
 * Runs one play session on a fixed 240x320 area placed on the canvas. The constructor sets the
 * graphics translation and clip for that area, shows a loading bar while the cursor images load,
 * then blanks the area recorded in savedClip. runGame drives a BallBoard frame loop and, on every
 * frame, lets runPauseMenu take over while canvas.interrupted is set. When the player restarts,
 * runGame goes through the loop again. Level, resume flag, score, mode and board bytes are read by
 * loadAutoSave and written by saveAutoSave to the "AutoSave" record store. saveAutoSave writes the
 * bytes that runGame stores in savedData, so runGame should run before it. submitScore records or
 * sends the final score.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Constants {

    // Return codes for runGame() / runPauseMenu()
    public static int RESULT_QUIT = -1;
    public static int RESULT_MENU = 1;
    public static int RESULT_CONTINUE = 2;
    public static int RESULT_RESTART = 3;

    /**
     * Static, so every instance shares it; each constructor overwrites it with its own canvas.
     */
    public static BinLifeCanvas canvas;
    private Graphics graphics;
    private BitmapFont textRenderer;

    /**
     * Clip captured before the translation is applied; releaseResources restores it, and the
     * constructor uses it to blank the surface.
     */
    private int[] savedClip;
    /**
     * Only indices 1 and 3 are set here: the first visible game row and the visible height. The
     * array is handed to BallBoard.
     */
    private int[] viewport = new int[4];

    public int level;
    private int mode;
    /**
     * Nonzero makes saveAutoSave write a record; zero makes it delete the store. runGame sets it
     * to 0 once the board is finished.
     */
    public int canResume;
    public int score;
    private byte[] savedData = null;
    private boolean soundEnabled = false;

    /**
     * Index 0 holds the cursor image and index 1 the soft-key triangle; showLoading fills both and
     * runGame passes them to BallBoard.
     */
    private Image[] cursorImages = new Image[2];
    private int gameHeight;
    private int gameWidth;

    public GameScreen(BinLifeCanvas activity, Graphics gfx,
                           byte[] saveData, BitmapFont renderer, int gameMode)
            throws Exception {
        canvas = activity;
        graphics = gfx;
        textRenderer = renderer;
        mode = gameMode;

        int surfaceW = canvas.getWidth();
        int surfaceH = canvas.getHeight();

        level = 0;
        canResume = 1;
        score = 0;

        savedClip = UiUtil.saveClip(graphics, true);

        // Game area: 240x320
        gameWidth = 240;
        gameHeight = 320;

        // Center horizontally; vertically center or align to the bottom on short screens
        int translateX = (surfaceW - gameWidth) / 2;
        int translateY;
        // Example: a 400-pixel-high surface gives translateY 40. At 300 high, 300 is not below
        // 278, so translateY is 0. At 260 high it is 260-278 = -18, which hides the top 18 rows
        // and puts game row 278 at the screen bottom.
        if (surfaceH >= gameHeight) {
            translateY = (surfaceH - gameHeight) / 2;
        } else if (surfaceH < gameHeight - 42) {
            translateY = surfaceH - (gameHeight - 42);
        } else {
            translateY = 0;
        }
        int clipH;
        // On a 260-high surface viewport[1] becomes 18 and the visible height 260. On a 300-high
        // surface they are 0 and 300.
        if (gameHeight <= surfaceH) {
            viewport[1] = 0;
            clipH = gameHeight;
        } else {
            viewport[1] = -translateY;
            clipH = surfaceH;
        }

        viewport[3] = clipH;
        // translate is relative to the current offset, so subtracting the existing translation
        // sets an absolute origin.
        graphics.translate(translateX - graphics.getTranslateX(),
                translateY - graphics.getTranslateY());
        graphics.setClip(0, 0, gameWidth, gameHeight);

        showLoading();

        // Saves the game clip, switches to the full saved clip to paint it black, then returns to
        // the game clip.
        int[] clip2 = UiUtil.saveClip(graphics, true);
        UiUtil.restoreClip(graphics, savedClip);
        graphics.setColor(0x000000);
        graphics.fillRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        UiUtil.restoreClip(graphics, clip2);
    }

    /**
     * Records the final score. With online scores enabled only mode 0 submits it;
     * otherwise a qualifying score is entered into the local high score table first.
     */
    public final void submitScore() {
        if (UiUtil.getIntProperty("ONLINE_SCORES", 0) == 1) {
            if (mode == 0) {
                canvas.sendSms(score, textRenderer);
            }
            return;
        }
        // Offline: check if score qualifies for high score table
        String scoreStr = "00000";
        if (score >= 10) scoreStr = "0000";
        if (score >= 100) scoreStr = "000";
        if (score >= 1000) scoreStr = "00";
        if (score >= 10000) scoreStr = "0";
        if (score >= 100000) scoreStr = "";
        scoreStr += score;

        // A rank of -1 means the score does not enter the local table, so the entry dialog is
        // skipped.
        int rank = UiUtil.findScoreRank(scoreStr);

        // Mode marker appended to the initials; mode 3 uses '#'
        char modeChar;
        if (mode != 3) {
            // Offsetting from the mode number gives each mode a distinct marker character.
            modeChar = (char)(91 + mode);
        } else {
            modeChar = '#';
        }

        if (rank != -1) {
            int[] clip = UiUtil.saveClip(graphics, false);
            Image bg = UiUtil.loadImage("/PauseMenuBack");
            MainCanvas.soundManager.play(8, 1);

            if (bg != null) {
                graphics.drawImage(bg, gameWidth / 2, 171, 3);
            } else {
                graphics.setColor(220, 227, 255);
                graphics.fillRect(gameWidth / 2 - 61, 113, 122, 116);
            }

            textRenderer.drawString(graphics,
                    UiUtil.getStringProperty("ENTER_1"), gameWidth / 2, 150, 33);
            textRenderer.drawString(graphics,
                    UiUtil.getStringProperty("ENTER_2"), gameWidth / 2, 160, 33);
            textRenderer.drawString(graphics,
                    UiUtil.getStringProperty("ENTER_3"), gameWidth / 2, 170, 33);
            textRenderer.drawString(graphics,
                    UiUtil.getStringProperty("ENTER_4"), gameWidth / 2, 182, 17);
            textRenderer.drawString(graphics,
                    UiUtil.getStringProperty("ENTER_5"), gameWidth / 2, 192, 17);

            // The clip is narrowed to a 10-pixel band at y 171, so each frame only repaints the
            // name-entry row.
            UiUtil.initNameEntry(gameWidth / 2, 171, 17, 6, textRenderer, 0, 0xFF);
            graphics.setClip(0, 171, gameWidth, 10);

            String initials;
            // Polls keys about every 50 ms until updateNameEntry returns the finished initials.
            do {
                if (bg != null) {
                    graphics.drawImage(bg, gameWidth / 2, 171, 3);
                } else {
                    graphics.setColor(220, 227, 255);
                    graphics.fillRect(gameWidth / 2 - 61, 113, 122, 116);
                }
                initials = UiUtil.updateNameEntry(
                        canvas.getKeyStates());
                UiUtil.drawNameEntry(graphics);
                canvas.syncFrame(50);
                canvas.flushGraphics();
            } while (initials == null);

            UiUtil.restoreClip(graphics, clip);
            // Store score with mode label
            UiUtil.insertScore(initials + modeChar, scoreStr, rank);
        }
        // In mode 0 the score is also sent after the local entry.
        if (mode == 0) {
            canvas.sendSms(score, textRenderer);
        }
    }

    /**
     * Restores the pre-game clip and drops the cursor image references so they can be collected.
     */
    public final void releaseResources() {
        UiUtil.restoreClip(graphics, savedClip);
        if (cursorImages != null) {
            for (int i = 0; i < cursorImages.length; i++) {
                cursorImages[i] = null;
            }
        }
    }

    private void showLoading() throws Exception {
        // With a width of 240, the bar is 180 wide at x 30, y 213, and is filled in thirds.
        int barMax = gameWidth * 3 / 4;

        textRenderer.drawString(graphics,
                UiUtil.getStringProperty("LOADING"),
                gameWidth / 2, gameHeight * 2 / 3 - 3, 0x21);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(gameWidth / 8 - 1, gameHeight * 2 / 3 - 1, barMax + 2, 8);
        graphics.setColor(0xFF0000);

        canvas.flushGraphics();
        // The images load between the first flush and the first third of the bar. Any failure
        // propagates out of the constructor.
        cursorImages[0] = Image.createImage("/Cursor.png");
        cursorImages[1] = Image.createImage("/SoftKeyTri.png");

        graphics.fillRect(gameWidth / 8, gameHeight * 2 / 3, barMax * 1 / 3, 6);
        canvas.flushGraphics();
        graphics.fillRect(gameWidth / 8, gameHeight * 2 / 3, barMax * 2 / 3, 6);
        canvas.flushGraphics();
        graphics.fillRect(gameWidth / 8, gameHeight * 2 / 3, barMax, 6);
        canvas.flushGraphics();

        graphics.setColor(0xFFFFFF);
        System.gc();
        // Copies the pause state so that a game started while paused opens the pause menu on its
        // first frame.
        canvas.interrupted = canvas.paused;
    }

    /**
     * Record 1 layout: byte 0 is level, byte 1 canResume, bytes 2-4 the score as a little-endian
     * 24-bit value, byte 5 mode, and the rest board data. The method returns true when the store
     * opens, even if it is empty and the fields are left unchanged. Any exception, such as a
     * missing store, resets the fields to their defaults and returns false.
     */
    public final boolean loadAutoSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    "AutoSave", false);
            if (rs.getNumRecords() != 0) {
                byte[] rec = rs.getRecord(1);
                level = rec[0] & 0xFF;
                canResume = rec[1] & 0xFF;
                // Example: bytes 0x39, 0x30, 0x00 give 0x3039 = 12345.
                score = (rec[2] & 0xFF)
                        | ((rec[3] & 0xFF) << 8)
                        | ((rec[4] & 0xFF) << 16);
                mode = rec[5] & 0xFF;
                // A record shorter than 6 bytes produces a negative array size, which lands in the
                // catch and resets the state.
                savedData = new byte[rec.length - 6];
                for (int i = 6; i < rec.length; i++) {
                    savedData[i - 6] = rec[i];
                }
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            savedData = null;
            level = 0;
            canResume = 1;
            score = 0;
            return false;
        }
    }

    public final void showGameOver() {
        Image bg = UiUtil.loadImage("/PauseMenuBack");
        if (bg != null) {
            graphics.drawImage(bg, gameWidth / 2, 171, 3);
        } else {
            graphics.setColor(220, 227, 255);
            graphics.fillRect(gameWidth / 2 - 61, 113, 122, 116);
        }
        textRenderer.drawString(graphics,
                UiUtil.getStringProperty("GAME_OVER"),
                gameWidth / 2, 171, 3);
        canvas.flushGraphics();
        MainCanvas.soundManager.play(5, 1);
        canvas.setFireKey(5000, true);
    }

    /**
     * Returns RESULT_CONTINUE at once unless canvas.interrupted is set. Otherwise it blocks in a
     * menu loop until an item is chosen. A failure to load the highlight sprite shows an error
     * screen and returns RESULT_MENU.
     */
    private int runPauseMenu(BallBoard board) {
        int menuW = 120;
        int menuH = 116;
        Image menuBg = null;

        if (!canvas.interrupted) {
            return RESULT_CONTINUE;
        }

        menuBg = UiUtil.loadImage("/PauseMenuBack");
        if (menuBg != null) {
            // Example: a 122-pixel-wide background gives a menu width of 120, or 110 when the
            // screen is wider than 200.
            menuW = menuBg.getWidth() - 2;
            menuH = menuBg.getHeight();
            if (MainCanvas.screenWidth > 200) {
                menuW -= 10;
            }
        }

        AnimatedSprite highlightBg;
        try {
            highlightBg = new AnimatedSprite("/MenuHighlight.png", 1, 1);
        } catch (Exception e) {
            UiUtil.drawErrorScreen(canvas, graphics,
                    UiUtil.ERROR_RESOURCES, e.toString());
            return RESULT_MENU;
        }

        // Repaints the whole board and header so the menu appears over the current game state.
        board.markAllDirty();
        board.paint(graphics);
        board.drawHeader(graphics, score,
                canvas.getHeight() < 278 ? 1 : 0);

        if (menuBg != null) {
            graphics.drawImage(menuBg, gameWidth / 2, 171, 3);
        } else {
            graphics.setColor(220, 227, 255);
            graphics.fillRect(gameWidth / 2 - 61, 113, 122, 116);
        }

        int[] clip = UiUtil.saveClip(graphics, false);
        UiUtil.initMenu(UiUtil.getStringProperty("GAME_MENU"), 0,
                gameWidth / 2, 171, menuW, menuH,
                3, 6, MainCanvas.fonts[1], -1, 9,
                highlightBg, highlightBg.getHeight(), 4);

        for (;;) {
            int selected = UiUtil.updateMenu(
                    canvas.getKeyStates());
            // When the cursor moved, the background is redrawn only inside the old cursor
            // rectangle, then the menu clip is restored.
            int[] cursorRect = UiUtil.getCursorRect();
            if (cursorRect != null) {
                UiUtil.restoreClip(graphics, cursorRect);
                if (menuBg != null) {
                    graphics.drawImage(menuBg, gameWidth / 2, 171, 3);
                } else {
                    graphics.setColor(220, 227, 255);
                    graphics.fillRect(gameWidth / 2 - 61, 113, 122, 116);
                }
                UiUtil.restoreClip(graphics, clip);
            }
            UiUtil.drawMenu(graphics, false);
            canvas.syncFrame(50);
            canvas.flushGraphics();

            if (selected != -1) {
                UiUtil.clearMenu();
                System.gc();
                // Clearing the flag makes the next call return RESULT_CONTINUE without showing the
                // menu.
                canvas.interrupted = false;

                // Items map in order to continue, restart and main menu; any other index quits.
                switch (selected) {
                case 0:
                    board.markAllDirty();
                    return RESULT_CONTINUE;
                case 1:
                    return RESULT_RESTART;
                case 2:
                    return RESULT_MENU;
                default:
                    return RESULT_QUIT;
                }
            }
        }
    }

    /**
     * Each frame checks the pause menu, handles keys, adds the board's update result to the score,
     * repaints and waits about 50 ms. The frame loop ends on a non-continue menu result or when
     * the board is finished. A restart reloads the board and zeroes the score.
     */
    public final int runGame() throws Exception {
        int result;
        int smallScreen = canvas.getHeight() < 278 ? 1 : 0;

        BallBoard board = new BallBoard(gameWidth, gameHeight,
                viewport, level, mode, cursorImages, textRenderer,
                soundEnabled);

        do {
            // The first pass uses the bytes from loadAutoSave. savedData is cleared afterwards so
            // that a restart begins from an empty state.
            board.load(savedData);
            board.paint(graphics);

            for (;;) {
                result = runPauseMenu(board);
                if (result != RESULT_CONTINUE) {
                    break;
                }
                board.drawBoard(graphics);
                board.handleKeys(canvas.getKeyStates());
                score += board.update();

                // The cap keeps the score to six digits and inside the 24 bits saveAutoSave
                // stores.
                if (score > 999999) {
                    score = 999999;
                }

                board.paint(graphics);
                board.drawPath(graphics);
                board.drawCursor(graphics);
                board.drawHeader(graphics, score, smallScreen);
                board.drawMenu(graphics);

                canvas.syncFrame(50);
                canvas.flushGraphics();

                // Ending here leaves result as RESULT_CONTINUE, so the outer loop also exits.
                if (board.finished) {
                    break;
                }
            }

            savedData = null;
            if (result == RESULT_RESTART) {
                score = 0;
            }
        } while (result == RESULT_RESTART);

        // The board state is kept even after quitting to the menu, so saveAutoSave can store a
        // resumable game.
        savedData = board.save();
        if (board.finished) {
            canResume = 0;
        }
        return result;
    }

    /**
     * Writes the same layout that loadAutoSave reads, adding record 1 or overwriting it. When
     * canResume is 0 it deletes the store instead and ignores a failed delete. Returns false only
     * when writing fails.
     */
    public final boolean saveAutoSave() {
        if (canResume != 0) {
            try {
                byte[] rec = new byte[6 + savedData.length];
                rec[0] = (byte) (level & 0xFF);
                rec[1] = (byte) (canResume & 0xFF);
                rec[2] = (byte) (score & 0xFF);
                rec[3] = (byte) ((score >> 8) & 0xFF);
                rec[4] = (byte) ((score >> 16) & 0xFF);
                rec[5] = (byte) (mode & 0xFF);
                for (int i = 0; i < savedData.length; i++) {
                    rec[i + 6] = savedData[i];
                }
                RecordStore rs = RecordStore.openRecordStore(
                        "AutoSave", true);
                try {
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(rec, 0, rec.length);
                    } else {
                        rs.setRecord(1, rec, 0, rec.length);
                    }
                } finally {
                    // Closing in finally releases the store even when adding or setting the record
                    // throws.
                    rs.closeRecordStore();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            RecordStore.deleteRecordStore("AutoSave");
        } catch (Exception e) {
        }
        return true;
    }
}
