/*
 * Toggles sound in the Options menu both ways and checks the flag and the byte kept in the Options
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundOnAndOffIsKeptInTheOptionsStore() throws Exception {
        Game.toMainMenu();
        Game.choose(1);
        // The first entry shows the current setting, and FIRE toggles it.
        Game.waitFor(() -> Game.inMenu("Sound Off"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Sound On"));
        assertTrue(SoundPlayer.soundEnabled);
        // The second Options entry goes back to the main menu, which writes the setting.
        Game.choose(1);
        Game.waitFor(() -> Game.inMenu("Play"));
        assertEquals(1, Game.record("Options")[0]);

        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Sound On"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Sound Off"));
        assertFalse(SoundPlayer.soundEnabled);
        Game.choose(1);
        Game.waitFor(() -> Game.inMenu("Play"));
        assertEquals(0, Game.record("Options")[0]);
    }
}
