/*
 * Checks which media players the emulator still holds open after a SoundPlayer plays each of its
 * five sounds and is then released.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundPlayerTest {

    /** The players that the host holds until they are closed. */
    private static List<?> openPlayers() throws Exception {
        // MIDletBridge keeps its open players in a private static list.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    @Test
    public void playersThatLeaveTheCacheOrOutliveTheSoundsAreClosed() throws Exception {
        SoundPlayer.soundEnabled = true;
        SoundPlayer sounds = new SoundPlayer(new String[] {"/Dec", "/Inc", "/Move", "/No", "/Select"});
        for (int i = 0; i < 5; i++) {
            sounds.play(i, 1);
        }
        // Five sounds are played once each, and only four players stay open.
        assertEquals(4, openPlayers().size());
        sounds.release();
        // release closes the rest.
        assertEquals(0, openPlayers().size());
    }
}
