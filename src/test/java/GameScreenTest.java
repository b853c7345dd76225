/*
 * Round-trips an AutoSave record through GameScreen's load and save, and checks that a game that
 * can no longer resume deletes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startParked();
    }

    @Test
    public void theAutosaveRecordRoundTrips() throws Exception {
        GameScreen screen = new GameScreen(Game.canvas(), Game.canvas().getGraphics(), null, MainCanvas.fonts[1], 0);
        assertFalse("no autosave yet", screen.loadAutoSave());

        int[] cells = Game.fullBoard();
        cells[40] = 255;
        // 0x012345 uses all three score bytes, so their byte order is checked.
        Game.autoSave(0x012345, 3, cells);
        byte[] saved = Game.record("AutoSave");
        assertTrue(screen.loadAutoSave());
        assertEquals(0x012345, screen.score);
        assertEquals(1, screen.canResume);
        // Saving again must rewrite exactly the bytes that were loaded.
        assertTrue(screen.saveAutoSave());
        assertArrayEquals(saved, Game.record("AutoSave"));

        // canResume 0 marks a finished game.
        screen.canResume = 0;
        screen.saveAutoSave();
        assertFalse("a finished game deletes it", screen.loadAutoSave());
    }
}
