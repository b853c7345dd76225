/*
 * Checks that More games asks the phone to open a URL and returns to the menu, and that Exit then
 * ends the midlet.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesExitTest {

    @Test
    public void moreGamesAsksThePhoneToOpenTheUrlThenExitEndsTheGame() throws Exception {
        List<String> requests = new ArrayList<String>();
        // The emulator reports a platform request as a message, which the listener collects.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        Game.toMainMenu();
        Game.choose(5);
        Game.waitFor(() -> !requests.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost:8765/games", requests.get(0));
        Game.waitFor(() -> Game.inMenu("Play"));
        // The main menu comes back with More games (value 5) still selected.
        assertEquals(5, UiUtil.menuValues[UiUtil.selectedIndex]);

        // Two DOWN presses from More games pass Tell a friend and reach Exit.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(() -> MainCanvas.soundManager == null);
    }
}
