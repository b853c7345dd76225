/*
 * Runs a MIDlet from one background thread started by the constructor. run() measures the screen,
 * rejects screens below 209x217, loads saved options, then shows splash images while it loads
 * sounds, fonts and the property file. It then loops the main menu, which sends control to
 * options, scores, help, about, URL and tell-a-friend screens, or to a game session through the
 * continue menu. These screens share the static screen size, fonts and sound player, and they
 * redraw from the inherited background image. That image and the highlight sprite are dropped
 * before each game, so the main menu rebuilds them on its next pass. When the menu loop ends, or
 * any step fails, exitGame releases the sound player and destroys the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Constants supplies MENU_BOUNDS, a shared array whose entries 1 and 3 are overwritten here with
 * the menu's top and height.
 */
public final class MainCanvas extends BinLifeCanvas implements Runnable, Constants {
    /**
     * Created lazily by runMainMenu and set to null before each game; showOptions and
     * showContinueMenu read its height, so they rely on the main menu having created it first.
     */
    private AnimatedSprite highlight;
    private Graphics g;
    /**
     * Two bytes kept as record 1 of the "Options" store; byte 0 is the sound switch (any nonzero
     * value means on), and the array is handed to each GameScreen.
     */
    private byte[] settings;
    /**
     * Stays null until loadResources creates it and is set back to null by exitGame, which is why
     * pause() checks it first.
     */
    public static SoundPlayer soundManager;
    
    /**
     * Both dimensions are the largest values reported during the ten start-up passes in run().
     */
    public static int screenWidth;
    public static int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * A game session keeps looping while the GameScreen's level is below this value.
     */
    private int maxSteps;
    
    private Thread thread;
    public static BitmapFont[] fonts;
    public static boolean fixedScreenSize;
    /**
     * Only entries 1 and 3 are written here: the background row where the visible area starts, and
     * the visible height. For example, a 320-pixel background on a 240-pixel screen gives 40 and
     * 240.
     */
    public static int[] layoutBounds;
    
    static {
        soundManager = null;
        layoutBounds = new int[4];
        fonts = new BitmapFont[2];
        fixedScreenSize = false;
    }
    
    /**
     * The static midlet is assigned before the thread starts, because run() uses it at once
     * through resource loading and exitGame.
     */
    public MainCanvas(final BinLifeMidlet midlet) {
        this.highlight = null;
        this.maxSteps = 6;
        MainCanvas.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    private void showAbout(final int[] bounds) {
        String version;
        // Falls back to "1.0.0" when the descriptor has no MIDlet-Version attribute.
        if ((version = midlet.getAppProperty("MIDlet-Version")) == null) {
            version = "1.0.0";
        }
        this.showTextPanel(bounds, UiUtil.getStringProperty("GAME_NAME") + "$" + UiUtil.getStringProperty("VERSION") + " " + version + "$$" + UiUtil.getStringProperty("ABOUT"));
    }
    
    /**
     * The sound player is released before destroyApp(false) and notifyDestroyed; setting the field
     * to null makes a later pause() skip it.
     */
    private static void exitGame() {
        if (soundManager != null) {
            soundManager.release();
            soundManager = null;
        }
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    /**
     * Returns the last result from runGame. The caller treats any result other than RESULT_MENU as
     * a finished game. Music is stopped for the game and restarted by initSound when the game
     * ends.
     */
    private int startGame(final boolean autoSave, final int level) {
        int runGame = GameScreen.RESULT_CONTINUE;
        try {
            soundManager.stopCurrent();
            GameScreen gameScreen = new GameScreen(this, this.g, this.settings, fonts[1], level);
            // Sets the same 0x20000 key bit that the menu panels test as their back key.
            this.setFireKey(0x20000L, fixedScreenSize);
            try {
                if (autoSave) {
                    gameScreen.loadAutoSave();
                }
                do {
                    // Every path through the loop saves the autosave before leaving or continuing,
                    // so quitting, returning to the menu and reaching game over all keep progress.
                    if ((runGame = gameScreen.runGame()) == GameScreen.RESULT_QUIT) {
                        gameScreen.saveAutoSave();
                        this.removeFireCommand();
                        gameScreen.releaseResources();
                        gameScreen = null;
                        exitGame();
                        // The application is being destroyed; park this thread.
                        Thread.currentThread().join();
                        return runGame;
                    }
                    if (runGame == GameScreen.RESULT_MENU) {
                        gameScreen.saveAutoSave();
                        break;
                    }
                    gameScreen.saveAutoSave();
                    // A canResume of 0 ends the session at the game-over screen instead of moving
                    // on to another level.
                    if (gameScreen.canResume == 0) {
                        gameScreen.showGameOver();
                        break;
                    }
                } while (gameScreen.level < this.maxSteps);
            }
            catch (Exception ex) {
                this.removeFireCommand();
                UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_GENERAL, ex.toString());
            }
            this.removeFireCommand();
            // RESULT_QUIT has already returned above, so scores are submitted after game over,
            // after the level limit is reached, or after an error, with runGame holding whatever
            // value it had last.
            if (runGame != GameScreen.RESULT_MENU) {
                gameScreen.submitScore();
            }
            gameScreen.releaseResources();
            // Game resources are released and collected before the menu images are rebuilt.
            System.gc();
        }
        catch (Exception ex2) {
            UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_GENERAL, ex2.toString());
        }
        // Restarts the menu music and reinitialises the score store; the boolean result is not
        // used here.
        this.initSound();
        return runGame;
    }
    
    /**
     * Resolved through the MIDlet's class, so paths such as "/res.dat" refer to the root of the
     * JAR; Class.getResourceAsStream returns null for a missing resource.
     */
    public static final InputStream getResourceStream(final String s) {
        return midlet.getClass().getResourceAsStream(s);
    }
    
    private void showTextPanel(final int[] bounds, final String text) {
        // The scroll height leaves room for the BACK label: with bounds[3] = 200 and a 12-pixel
        // font it is 200 - 12 - 3 = 185.
        UiUtil.initScroll(text, bounds[0], bounds[1], screenWidth, bounds[3] - fonts[1].getHeight() - 3, 20, fonts[1], -1, 2);
        this.setFireKey(0x20000L, fixedScreenSize);
        int keyStates;
        boolean updateScroll;
        do {
            updateScroll = UiUtil.updateScroll(keyStates = this.getKeyStates());
            // Anchor 3 is HCENTER|VCENTER, and the 40 two lines below is RIGHT|BOTTOM in MIDP
            // Graphics.
            this.g.drawImage(super.background, screenWidth / 2, screenHeight / 2, 3);
            UiUtil.drawScroll(this.g);
            fonts[1].drawString(this.g, UiUtil.getStringProperty("BACK"), screenWidth - 1, screenHeight - 1, 40);
            this.syncFrame(50);
            this.flushGraphics();
        } while (!updateScroll && (keyStates & 0x20000L) == 0x0L);
        this.removeFireCommand();
        UiUtil.clearScroll();
    }
    
    public final void hideNotify() {
        // MicroEmulator also calls hideNotify, after showNotify, when setCurrent is handed the canvas already shown.
        if (!this.isShown()) {
            // pause() also sets interrupted and stops the current sound.
            this.pause();
        }
    }
    
    /**
     * Returns true only through askOpenUrl when ONLINE_SCORES is 1. The local table ends with
     * false.
     */
    private boolean showScores(final int[] bounds) {
        final String scoresLabel = UiUtil.getStringProperty("ISCORES");
        // The label counts as defined when the lookup returns something other than its own key,
        // and only then is the extra tag action offered.
        final boolean taggable = !scoresLabel.equals("ISCORES");
        boolean redraw = true;
        if (UiUtil.getIntProperty("ONLINE_SCORES", 0) == 1) {
            return this.askOpenUrl(fonts[1]);
        }
        // Reading the key states once clears the press latched on the menu, so that press cannot
        // close the table at once.
        this.getKeyStates();
        int top = bounds[1];
        int margin = 3;
        // Short screens move the table up 10 pixels and drop its margin.
        if (screenHeight < 160) {
            top -= 10;
            margin = 0;
        }
        UiUtil.initScores(bounds[0], top, bounds[2], bounds[3], 20, fonts[1], -1, margin);
        this.setFireKey(0x20000L, fixedScreenSize);
        int keyStates = 0;
        this.keyReleased(0);
        int oldKeyStates;
        while (true) {
            if (redraw) {
                this.g.drawImage(super.background, this.centerX, this.centerY, 3);
                fonts[1].drawString(this.g, UiUtil.getStringProperty("BACK"), screenWidth - 1, screenHeight - 1, 40);
                if (taggable) {
                    fonts[1].drawString(this.g, scoresLabel, 1, screenHeight - 1, 36);
                }
            }
            oldKeyStates = keyStates;
            UiUtil.drawScores(this.g, redraw);
            this.syncFrame(50);
            this.flushGraphics();
            redraw = false;
            keyStates = this.getKeyStates();
            // These masked comparisons detect edges. The tag branch runs when 0x10000 was set in
            // the previous frame and is clear now, as on a release. The table closes when 0x100 or
            // 0x20000 goes from clear to set: an old state of 0 and a new state of 0x100 breaks
            // the loop.
            if (!taggable || (keyStates & 0x10000L) >= (oldKeyStates & 0x10000L)) {
                if ((keyStates & 0x100) > (oldKeyStates & 0x100) || (keyStates & 0x20000L) > (oldKeyStates & 0x20000L)) {
                    break;
                }
                continue;
            }
            else {
                this.keyReleased(0);
                this.confirmDownload(fonts[1]);
                this.keyReleased(0);
                // Forces a full repaint over the dialog and zeroes the key history, so the next
                // edge is measured from a clean state.
                redraw = true;
                keyStates = 0;
            }
        }
        this.removeFireCommand();
        UiUtil.clearScores();
        return false;
    }
    
    private boolean initSound() {
        try {
            UiUtil.initScoreStore(6);
            // Index 7 of the names list in loadResources is "/Menu", played with -1 as its count
            // argument.
            soundManager.play(7, -1);
            return true;
        }
        catch (Exception ex) {
            UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_INIT, ex.toString());
            return false;
        }
    }
    
    /**
     * /prov and /CGLogo are optional splash screens. /logo and /TitleScreen are drawn without a
     * null check, so if they are absent the method falls through to the resource error screen and
     * returns false.
     */
    private boolean loadResources() {
        final String[] soundNames = { "/Select", "/No", "/Inc", "/Dec", "/Move", "/Defeat", "/Logo", "/Menu", "/Victory" };
        try {
            final Image provLogo;
            if ((provLogo = UiUtil.loadImage("/prov")) != null) {
                // The backdrop colour of the first splash comes from ProvColor, which defaults to
                // black.
                this.g.setColor(UiUtil.getIntProperty("ProvColor", 0));
                this.g.fillRect(0, 0, screenWidth, screenHeight);
                this.g.drawImage(provLogo, screenWidth / 2, screenHeight / 2, 3);
                this.flushGraphics();
                this.waitForKeysTimeout(2000, true);
            }
            final Image cgLogo;
            if ((cgLogo = UiUtil.loadImage("/CGLogo")) != null) {
                this.g.setColor(0);
                this.g.fillRect(0, 0, screenWidth, screenHeight);
                this.g.drawImage(cgLogo, screenWidth / 2, screenHeight / 2, 3);
                this.flushGraphics();
                this.waitForKeysTimeout(2000, true);
            }
            this.g.setColor(0xFFFFFF);
            this.g.fillRect(0, 0, screenWidth, screenHeight);
            final Image logo = UiUtil.loadImage("/logo");
            this.g.drawImage(logo, screenWidth / 2, screenHeight / 2, 3);
            this.flushGraphics();
            final long logoStart = System.currentTimeMillis();
            soundManager = new SoundPlayer(soundNames);
            // The time spent building the sound player is subtracted so the logo stays up about 2
            // s in total; if construction took 600 ms, the wait is 1400 ms.
            this.waitForKeysTimeout(2000 - (int)(System.currentTimeMillis() - logoStart), true);
            this.g.setColor(0xFFFFFF);
            this.g.fillRect(0, 0, screenWidth, screenHeight);
            final Image titleScreen = UiUtil.loadImage("/TitleScreen");
            this.g.drawImage(titleScreen, screenWidth / 2, screenHeight / 2, 3);
            // Top edge of the centred title image, clamped at 0: a 200-pixel image on a 240-pixel
            // screen gives 20.
            final int logoY = Math.max((screenHeight - titleScreen.getHeight()) / 2, 0);
            final Image gameLogo;
            if ((gameLogo = UiUtil.loadImage("/GameLogo")) != null) {
                this.g.drawImage(gameLogo, screenWidth / 2, logoY, 17);
            }
            this.flushGraphics();
            // Index 6 is "/Logo", played while fonts and properties load.
            soundManager.play(6, 1);
            final long loadStart = System.currentTimeMillis();
            fonts[0] = BitmapFont.load(midlet, "/menu", 0, 2);
            fonts[1] = BitmapFont.load(midlet, "/txt", 0, 3);
            UiUtil.loadProperties("/res.dat");
            // Each key code stays at its current value unless res.dat overrides it.
            leftSoftKey = UiUtil.getIntProperty("LSK1", leftSoftKey);
            selectKeyCode = UiUtil.getIntProperty("LSK2", selectKeyCode);
            rightSoftKey = UiUtil.getIntProperty("RSK1", rightSoftKey);
            altSelectKeyCode = UiUtil.getIntProperty("RSK2", altSelectKeyCode);
            fixedScreenSize = (UiUtil.getIntProperty("USE_CL", 0) == 1);
            soundManager.setThreadPriority(UiUtil.getStringProperty("SOUND_PRIORITY"));
            // As above, the loading time counts against the 2 s the title screen is shown.
            this.waitForKeysTimeout(2000 - (int)(System.currentTimeMillis() - loadStart), true);
            soundManager.stopCurrent();
        }
        catch (Exception ex) {
            UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_RESOURCES, ex.toString());
            return false;
        }
        System.gc();
        return true;
    }
    
    /**
     * The last choice is passed back to initMenu on the next pass. The loop ends when a choice
     * becomes 99, which happens on the menu's own exit value or after a successful scores or URL
     * launch.
     */
    private boolean runMainMenu() {
        int updateMenu = 0;
        final int[] menuBounds = Constants.MENU_BOUNDS;
        boolean scoresPending = false;
        do {
            // Translation and clip on the shared Graphics are reset because a game or dialog may
            // have left them changed.
            this.g.translate(-this.g.getTranslateX(), -this.g.getTranslateY());
            this.g.setClip(0, 0, this.getWidth(), this.getHeight());
            this.g.setColor(0);
            this.g.fillRect(0, 0, this.getWidth(), this.getHeight());
            try {
                int bgWidth = 128;
                int bgHeight = 128;
                // Rebuilt only while null, which is at start-up and after each game; without
                // /MainBG it becomes a 128x128 plain fill.
                if (super.background == null) {
                    Image mainBg;
                    if ((mainBg = UiUtil.loadImage("/MainBG")) != null) {
                        bgWidth = mainBg.getWidth();
                        bgHeight = mainBg.getHeight();
                    }
                    super.background = Image.createImage(bgWidth, bgHeight);
                    final Graphics graphics = super.background.getGraphics();
                    if (mainBg != null) {
                        graphics.drawImage(mainBg, 0, 0, 20);
                    }
                    else {
                        graphics.setColor(0xe9ecf9);
                        graphics.fillRect(0, 0, bgWidth, bgHeight);
                    }
                    int height = 10;
                    final Image gameLogo;
                    if ((gameLogo = UiUtil.loadImage("/GameLogo")) != null) {
                        height = gameLogo.getHeight();
                    }
                    layoutBounds[1] = Math.max((super.background.getHeight() - screenHeight) / 2, 0);
                    layoutBounds[3] = Math.min(super.background.getHeight(), screenHeight);
                    if (gameLogo != null) {
                        graphics.drawImage(gameLogo, super.background.getWidth() / 2, layoutBounds[1], 17);
                    }
                    // With a 320-pixel background, a 240-pixel screen and a 60-pixel logo: top =
                    // 40 + 60 + (-40) + 6 = 66, and height = 240 - 66 - 8 = 166.
                    menuBounds[1] = layoutBounds[1] + height + (screenHeight - super.background.getHeight()) / 2 + 6;
                    menuBounds[3] = Math.min(super.background.getHeight(), screenHeight) - menuBounds[1] - 8;
                }
                if (this.highlight == null) {
                    this.highlight = new AnimatedSprite("/MenuHighlight.png", 1, 1);
                }
            }
            catch (Exception ex) {
                UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_INIT, ex.toString());
                return false;
            }
            // Set when a game from the continue menu ended other than by returning to the menu;
            // with local scores the table appears as soon as the menu graphics are ready again.
            if (scoresPending && UiUtil.getIntProperty("ONLINE_SCORES", 0) == 0) {
                if (this.showScores(menuBounds)) {
                    return true;
                }
                scoresPending = false;
            }
            this.g.drawImage(super.background, this.centerX, this.centerY, 3);
            UiUtil.initMenu(UiUtil.getStringProperty("MAIN_MENU"), updateMenu, screenWidth / 2 + 13, menuBounds[1], 148, menuBounds[3], 17, 6, fonts[0], 0, 0, this.highlight, fonts[0].getHeight(), 4);
            // On screens under 160 pixels, a list that would run off the bottom is moved up so it
            // ends 5 pixels above the bottom edge.
            if (screenHeight < 160 && UiUtil.menuStartY + UiUtil.menuCount * UiUtil.menuItemStep > screenHeight) {
                UiUtil.menuStartY = screenHeight - UiUtil.menuCount * UiUtil.menuItemStep - 5;
            }
            do {
                // updateMenu returns -1 until an entry is chosen.
                updateMenu = UiUtil.updateMenu(this.getKeyStates());
                final int[] cursorRect;
                if ((cursorRect = UiUtil.getCursorRect()) != null) {
                    // Only the area under the moving cursor is restored from the background; the
                    // full clip is then put back for drawMenu.
                    UiUtil.restoreClip(this.g, cursorRect);
                    this.g.drawImage(super.background, this.centerX, this.centerY, 3);
                    this.g.setClip(0, 0, screenWidth, screenHeight);
                }
                UiUtil.drawMenu(this.g, false);
                this.syncFrame(50);
                this.flushGraphics();
            } while (updateMenu == -1);
            UiUtil.clearMenu();
            switch (updateMenu) {
                case 0: {
                    scoresPending = this.showContinueMenu(menuBounds);
                    break;
                }
                case 1: {
                    this.showOptions(menuBounds);
                    break;
                }
                case 2: {
                    if (this.showScores(menuBounds)) {
                        updateMenu = 99;
                    }
                    break;
                }
                case 3: {
                    this.showTextPanel(menuBounds, UiUtil.getStringProperty("HELP"));
                    break;
                }
                case 4: {
                    this.showAbout(menuBounds);
                    break;
                }
                case 5: {
                    // A successful launch ends the menu loop and so the application.
                    if (BinLifeCanvas.openUrl("WAP_URL")) {
                        updateMenu = 99;
                    }
                    break;
                }
                case 6: {
                    this.confirmTell(fonts[1]);
                    break;
                }
                default: {
                    break;
                }
            }
        } while (updateMenu != 99);
        return true;
    }
    
    private void showOptions(final int[] bounds) {
        int updateMenu = 0;
        do {
            this.g.drawImage(super.background, this.centerX, this.centerY, 3);
            // The options list is rebuilt on each pass so the sound label shows the current ON or
            // OFF state.
            UiUtil.initMenu(UiUtil.getStringProperty("OPTIONS"), updateMenu, screenWidth / 2 + 13, bounds[1], 148, bounds[3], 17, 6, fonts[0], 0, 0, this.highlight, this.highlight.getHeight(), 4);
            final String[] menuLabels = UiUtil.menuLabels;
            menuLabels[0] = menuLabels[0] + " " + UiUtil.getStringProperty((this.settings[0] == 0) ? "OFF" : "ON");
            do {
                updateMenu = UiUtil.updateMenu(this.getKeyStates());
                final int[] cursorRect;
                if ((cursorRect = UiUtil.getCursorRect()) != null) {
                    UiUtil.restoreClip(this.g, cursorRect);
                    this.g.drawImage(super.background, this.centerX, this.centerY, 3);
                    this.g.setClip(0, 0, screenWidth, screenHeight);
                }
                UiUtil.drawMenu(this.g, false);
                this.syncFrame(50);
                this.flushGraphics();
            } while (updateMenu == -1);
            UiUtil.clearMenu();
            switch (updateMenu) {
                case 0: {
                    // Flips the switch between 0 and 1; the player's flag and the music follow at
                    // once.
                    this.settings[0] = (byte)((this.settings[0] != 0) ? 0 : 1);
                    SoundPlayer.soundEnabled = (this.settings[0] != 0);
                    if (SoundPlayer.soundEnabled) {
                        soundManager.play(7, -1);
                        break;
                    }
                    soundManager.stopCurrent();
                    break;
                }
                default: {
                    break;
                }
            }
        } while (updateMenu != 99);
        try {
            final RecordStore store = RecordStore.openRecordStore("Options", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(this.settings, 0, this.settings.length);
                }
                else {
                    store.setRecord(1, this.settings, 0, this.settings.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs its body only while settings is null. Opening without create throws when the store does
     * not exist, and the catch then supplies two zero bytes, which means sound off.
     */
    private void loadOptions() {
        RecordStore store = null;
        if (this.settings == null) {
            try {
                store = RecordStore.openRecordStore("Options", false);
                this.settings = store.getRecord(1);
                SoundPlayer.soundEnabled = (this.settings[0] != 0);
                store.closeRecordStore();
            }
            catch (Exception ex) {
                this.settings = new byte[2];
                this.settings[0] = 0;
                this.settings[1] = 0;
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch (Exception ex2) {}
                }
            }
        }
    }
    
    /**
     * Runs the start-up sequence on the thread started by the constructor and calls exitGame once
     * the menu returns or anything fails.
     */
    @Override
    public final void run() {
        try {
            this.syncFrame(10);
            this.g = this.getGraphics();
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            // Ten white frames 20 ms apart; the largest width and height seen across the passes
            // are kept.
            for (int i = 0; i < 10; ++i) {
                screenWidth = Math.max(screenWidth, this.getWidth());
                screenHeight = Math.max(screenHeight, this.getHeight());
                this.g.translate(-this.g.getTranslateX(), -this.g.getTranslateY());
                this.g.setClip(0, 0, screenWidth, screenHeight);
                this.g.setColor(0xFFFFFF);
                this.g.fillRect(0, 0, screenWidth, screenHeight);
                this.flushGraphics();
                this.waitForKeysTimeout(20, false);
            }
            // For example, a 240x320 screen gives a centre of 120,160.
            this.centerX = screenWidth >> 1;
            this.centerY = screenHeight >> 1;
            // Screens smaller than 209x217 are not supported.
            if (screenWidth < 209 || screenHeight < 217) {
                UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_SCREEN_SIZE, null);
            }
            else {
                // Options load first, so SoundPlayer.soundEnabled is set before any sound is
                // played.
                this.loadOptions();
                if (this.loadResources() && this.initSound()) {
                    this.runMainMenu();
                }
            }
        }
        catch (Exception ex) {
            UiUtil.drawErrorScreen(this, this.g, UiUtil.ERROR_GENERAL, ex.toString());
        }
        exitGame();
    }
    
    public final void showNotify() {
        this.resume();
    }
    
    public final void resume() {
        // Clears only paused; the interrupted flag set by pause() is left as it is.
        super.paused = false;
    }
    
    /**
     * Returns true when the chosen game ended other than by returning to the menu, which makes the
     * main menu show the local scores next.
     */
    private boolean showContinueMenu(final int[] bounds) {
        boolean started = false;
        boolean hasAutoSave = false;
        try {
            // Opening without create succeeds only if an autosave store exists; the store is
            // closed again at once.
            RecordStore.openRecordStore("AutoSave", false).closeRecordStore();
            hasAutoSave = true;
        }
        catch (Exception ex) {}
        this.g.drawImage(super.background, this.centerX, this.centerY, 3);
        UiUtil.initMenu(UiUtil.getStringProperty("CHOOSE_MENU"), 0, screenWidth / 2 + 13, bounds[1], 148, bounds[3], 17, 6, fonts[0], 0, 0, this.highlight, this.highlight.getHeight(), 4);
        // Without an autosave, drop the first ("continue") entry.
        if (!hasAutoSave) {
            // The values shift along with the labels, so each remaining entry keeps its own code
            // and the switch below still matches it.
            for (int j = 0; j < UiUtil.menuCount - 1; ++j) {
                UiUtil.menuLabels[j] = UiUtil.menuLabels[j + 1];
                UiUtil.menuValues[j] = UiUtil.menuValues[j + 1];
            }
            --UiUtil.menuCount;
        }
        if (screenHeight < 160 && UiUtil.menuStartY + UiUtil.menuCount * UiUtil.menuItemStep > screenHeight) {
            UiUtil.menuStartY = screenHeight - UiUtil.menuCount * UiUtil.menuItemStep - 5;
        }
        int updateMenu;
        do {
            updateMenu = UiUtil.updateMenu(this.getKeyStates());
            final int[] cursorRect;
            if ((cursorRect = UiUtil.getCursorRect()) != null) {
                UiUtil.restoreClip(this.g, cursorRect);
                this.g.drawImage(super.background, this.centerX, this.centerY, 3);
                this.g.setClip(0, 0, screenWidth, screenHeight);
            }
            UiUtil.drawMenu(this.g, false);
            this.syncFrame(50);
            this.flushGraphics();
        } while (updateMenu == -1);
        UiUtil.clearMenu();
        this.g.drawImage(super.background, this.centerX, this.centerY, 3);
        switch (updateMenu) {
            // Code 0 resumes from the autosave, and codes 1 to 4 start new games at levels 0 to 3.
            // Each drops the menu images first so the main menu rebuilds them.
            case 0: {
                super.background = null;
                this.highlight = null;
                started = (this.startGame(true, 0) != GameScreen.RESULT_MENU);
                break;
            }
            case 1: {
                super.background = null;
                this.highlight = null;
                started = (this.startGame(false, 0) != GameScreen.RESULT_MENU);
                break;
            }
            case 2: {
                super.background = null;
                this.highlight = null;
                started = (this.startGame(false, 1) != GameScreen.RESULT_MENU);
                break;
            }
            case 3: {
                super.background = null;
                this.highlight = null;
                started = (this.startGame(false, 2) != GameScreen.RESULT_MENU);
                break;
            }
            case 4: {
                super.background = null;
                this.highlight = null;
                started = (this.startGame(false, 3) != GameScreen.RESULT_MENU);
                break;
            }
            default: {
                break;
            }
        }
        return started;
    }
    
    /**
     * Sets both flags and stops the current sound if the player exists.
     */
    public final void pause() {
        super.paused = true;
        super.interrupted = true;
        if (soundManager != null) {
            soundManager.stopCurrent();
        }
    }
}
