import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs BinLifeMidlet on MicroEmulator's headless host, in this JVM, and plays it with the game's key codes.
 */
public final class Game {

    /**
     * The positive codes are MIDP's number keys: 50 is '2', 52 '4', 53 '5', 54 '6', 56 '8'.
     */
    public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** What the stand-ins and the game print, as a player would read it on the console. */
    public static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start(int width, int height) throws Exception {
        // Everything printed goes to console, which waitFor includes in its timeout message;
        // autoflush makes text visible at once.
        System.setOut(new PrintStream(console, true));
        // A midlet left by an earlier test in this JVM must not count as started.
        BinLifeMidlet before = BinLifeCanvas.midlet;
        // The tests read the game's static fields directly, which only works if the game's classes
        // are loaded as this JVM's own.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + width, "" + height, "BinLifeMidlet"});
        waitFor(() -> BinLifeCanvas.midlet != before && BinLifeCanvas.midlet.mainCanvas != null);
    }

    /** Starts on a 240x320 screen and skips the splash screens with a key that the main menu ignores. */
    public static void toMainMenu() throws Exception {
        start(240, 320);
        // Presses '1' on every poll until the menu appears, since the number of splash screens is
        // not counted here.
        waitFor(() -> {
            press(49);
            return inMenu("Play");
        });
    }

    /** Starts, then parks the game thread in syncFrame, so that a test may use the game's classes alone. */
    public static void startParked() throws Exception {
        toMainMenu();
        canvas().pause();
        // Gives the game thread time to reach the pause before a test touches shared state.
        Thread.sleep(300);
        // Tests build GameScreen objects themselves, so the static canvas must be set by hand.
        GameScreen.canvas = canvas();
    }

    public static MainCanvas canvas() {
        return BinLifeCanvas.midlet.mainCanvas;
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas().keyPressed(key);
            // The pauses give the game thread time to see the key go down and then up; each key
            // takes 240 ms.
            Thread.sleep(120);
            canvas().keyReleased(key);
            Thread.sleep(120);
        }
    }

    public static boolean inMenu(String firstLabel) {
        String[] labels = UiUtil.menuLabels;
        // No menu on screen is null; an empty array also counts as no menu.
        return labels != null && labels.length > 0 && firstLabel.equals(labels[0]);
    }

    /** From the main menu, the entry at this index. */
    public static void choose(int index) throws Exception {
        // Assumes the cursor is on the first entry. A menu shown again keeps its earlier
        // selection, so callers must allow for it.
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: Play, then Continue, and the autosaved game is on screen. */
    public static void continueGame() throws Exception {
        press(FIRE);
        waitFor(() -> inMenu("Continue"));
        press(FIRE);
        Thread.sleep(1000);
    }

    /** Continues a mode-0 game whose board is full but for two cells, and makes its last move: no room for new balls. */
    public static void playLastMove(int score) throws Exception {
        int[] cells = fullBoard();
        // Only cells 0 and 80 are empty.
        cells[0] = 255;
        cells[80] = 255;
        autoSave(score, 0, cells);
        continueGame();
        // From the cursor's start at cell 40, this moves to cell 1, picks that ball and drops it
        // into empty cell 0. Two empty cells remain, fewer than the three coming balls.
        press(LEFT, LEFT, LEFT, UP, UP, UP, UP, FIRE, LEFT, FIRE);
        Thread.sleep(1500);
    }

    /** In a game: the pause menu's entry at this index. */
    public static void pauseMenu(int index) throws Exception {
        canvas().keyPressed(RIGHT_SOFT);
        canvas().keyReleased(RIGHT_SOFT);
        waitFor(() -> inMenu("Continue") && UiUtil.menuCount == 4);
        choose(index);
    }

    public static void waitFor(Condition condition) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder where = new StringBuilder();
                // On timeout, the stacks of the game's threads show where it is stuck.
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    if (t.getKey().getName().startsWith("MIDletThread")) {
                        where.append(t.getKey().getName()).append(java.util.Arrays.toString(t.getValue())).append('\n');
                    }
                }
                throw new AssertionError("timed out; console: " + console + "\ngame: " + where);
            }
            Thread.sleep(50);
        }
    }

    public static byte[] record(String store) throws Exception {
        // The stores here keep their data in record 1, the first id a new record store hands out.
        return bytes(store, 1);
    }

    public static String record(String store, int id) throws Exception {
        return new String(bytes(store, id));
    }

    private static byte[] bytes(String store, int id) throws Exception {
        // With false, a missing store throws rather than being created.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** An AutoSave record as GameScreen.saveAutoSave writes it: level, canResume, score (3 bytes), mode, 81 cells. */
    public static void autoSave(int score, int mode, int[] cells) throws Exception {
        byte[] rec = new byte[6 + 81];
        // Byte 0, the level, stays 0.
        rec[1] = 1;
        // The score is 3 bytes, low byte first: 0x012345 is stored as 0x45, 0x23, 0x01. Bits above
        // 24 are lost.
        rec[2] = (byte) score;
        rec[3] = (byte) (score >> 8);
        rec[4] = (byte) (score >> 16);
        rec[5] = (byte) mode;
        for (int i = 0; i < 81; i++) {
            // An empty cell, 255, is stored as the byte -1.
            rec[6 + i] = (byte) cells[i];
        }
        RecordStore rs = RecordStore.openRecordStore("AutoSave", true);
        // A new store's first record gets id 1, which record() reads.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(rec, 0, rec.length);
        } else {
            rs.setRecord(1, rec, 0, rec.length);
        }
        rs.closeRecordStore();
    }

    /** An empty board: 255 in each cell. */
    public static int[] emptyBoard() {
        int[] cells = new int[81];
        java.util.Arrays.fill(cells, 255);
        return cells;
    }

    /** A board with no two neighbours of one colour, but for the cells left empty. */
    public static int[] fullBoard() {
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) {
            // Colour (2 * row + column) % 5: side, vertical and diagonal neighbours differ by 1,
            // 2, 3 or 1, never 0 mod 5. For example, cell 10 (row 1, column 1) holds 3 * 18 = 54.
            cells[i] = ((i / 9) * 2 + i % 9) % 5 * 18;
        }
        return cells;
    }

    /** The score kept in an AutoSave record. */
    public static int score(byte[] rec) {
        // The mask undoes Java's signed bytes; without it, 0x80 would read as -128.
        return (rec[2] & 0xFF) | (rec[3] & 0xFF) << 8 | (rec[4] & 0xFF) << 16;
    }

    /** One pixel of what the game last drew. */
    public static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(canvas())).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** The lines of the text panel on screen (UiUtil's scroll). */
    public static String[] panelLines() throws Exception {
        Field lines = UiUtil.class.getDeclaredField("scrollLines");
        lines.setAccessible(true);
        // Null while no text panel is shown.
        return (String[]) lines.get(null);
    }
}
