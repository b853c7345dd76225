/*
 * Opens Help and About from the main menu, checks the first and last wrapped lines of each text,
 * and checks that every character had a glyph.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PanelsTest {

    @Test
    public void helpAndAboutShowTheirWholeTextAndGoBack() throws Exception {
        Game.toMainMenu();
        Game.choose(3);
        Game.waitFor(() -> Game.panelLines() != null);
        String[] help = Game.panelLines();
        assertEquals("HOW TO PLAY", help[0]);
        assertEquals("after every move.", help[help.length - 1].substring(help[help.length - 1].length() - 17));
        Game.press(Game.DOWN, Game.DOWN);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.inMenu("Play"));

        // The main menu keeps Help selected, so one step down reaches About.
        Game.choose(1);
        Game.waitFor(() -> Game.panelLines() != null);
        String[] about = Game.panelLines();
        assertEquals("BinLife", about[0]);
        assertEquals("Version 1.0.0", about[1]);
        assertEquals("world's best six.", about[about.length - 1].substring(about[about.length - 1].length() - 17));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.inMenu("Play"));
        // The font prints "Not_found" for a character it has no glyph for.
        assertFalse("every character has a glyph", Game.console.toString().contains("Not_found"));
    }
}
