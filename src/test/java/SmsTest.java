/*
 * Sends the score SMS after a mode-0 game ends, then uses Tell a friend to send an invitation to a
 * typed number.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class SmsTest {

    @Test
    public void theScoreSmsAfterAMode0GameThenTellAFriend() throws Exception {
        Game.toMainMenu();
        // The game ends at score 0, and the left soft key sends the score.
        Game.playLastMove(0);
        Game.press(Game.LEFT_SOFT);
        // The message is the score text followed by its Checksum value, so it is built here the
        // same way.
        Game.waitFor(() -> Game.console.toString().contains("SMS to 5550100: BINLIFE 0++" + Checksum.checksum("BINLIFE 0++")));
        // The first right soft press shows the table, and the second goes back to the menu.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> UiUtil.scoreLines != null);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.inMenu("Play"));

        // Entry 6 is Tell a friend.
        Game.choose(6);
        Thread.sleep(500);
        Game.press(Game.LEFT_SOFT);
        DisplayAccess display = MIDletBridge.getMIDletAccess(BinLifeCanvas.midlet).getDisplayAccess();
        Game.waitFor(() -> display.getCurrent() instanceof TextBox);
        ((TextBox) display.getCurrent()).setString("+5551234");
        // Finds the TextBox's Yes command and fires it as if it had been chosen.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals("Yes")) {
                display.commandAction(command, display.getCurrent());
            }
        }
        Game.waitFor(() -> Game.console.toString().contains("SMS to +5551234: Try BinLife, a lines game for your phone!"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.inMenu("Play"));
        // After the right soft key, the canvas is on the display again.
        assertTrue(display.getCurrent() == Game.canvas());
    }
}
