/*
 * Drives the game's world-score download from the scores screen against three setups on port 8765
 * and checks UiUtil.scoreLines and the "HighScores" records after each. The setups are no
 * listener, a ScoreServer process seeded by a direct POST, and a raw socket that answers once.
 * Each phase starts on the screen the previous one left, so the order of steps matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WorldScoresTest {

    /** The stand-in server, on the port that res.dat's SCRIPT names. */
    private static String post(String query) throws Exception {
        // The query goes in the URL; the request has no body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/scores?" + query).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "ISO-8859-1")) {
            // With the "\\A" delimiter the whole body is one token, and an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static void download() throws Exception {
        Game.press(Game.LEFT_SOFT);
        // Pauses let each screen settle, and the final two seconds give the download time to
        // finish before the caller asserts.
        Thread.sleep(500);
        Game.press(Game.LEFT_SOFT);
        Thread.sleep(2000);
    }

    @Test
    public void theDownloadReplacesTheTableWithTheServersBestSix() throws Exception {
        Game.toMainMenu();
        Game.choose(2);
        // The scores screen fills scoreLines once it has read the table.
        Game.waitFor(() -> UiUtil.scoreLines != null);

        // No server: the error screen, then the local table as it was.
        download();
        // Right soft leaves the error screen; records 1 and 6 are the top and bottom rows.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("ACE     000600", Game.record("HighScores", 1));
        assertEquals("FLASH   000100", Game.record("HighScores", 6));

        Process server = new ProcessBuilder("java", "-cp", "target/stubs", "ScoreServer", "8765").inheritIO().start();
        try {
            Game.waitFor(() -> {
                try {
                    // Polls until the process accepts and has stored the seed entries.
                    return post("from=test&n0=ZED_[__&s0=9999&n1=YAN_\\__&s1=550").startsWith("ZED_[__-*-9999");
                } catch (Exception e) {
                    return false;
                }
            });
            download();
            // Underscores show as spaces and scores are zero-padded to six digits, so "ZED_[__"
            // with 9999 shows as "ZED [   009999".
            assertEquals("ZED [   009999", UiUtil.scoreLines[0]);
            assertEquals("ACE     000600", Game.record("HighScores", 2));
            assertEquals("YAN \\   000550", Game.record("HighScores", 3));
            // An empty query adds nothing and only reads back the server's table, which now
            // includes the local entries the game posted.
            assertTrue("the server got the local table", post("").contains("DASH___-*-300"));
        } finally {
            server.destroy();
            // Waiting frees port 8765 before the plain socket binds it.
            server.waitFor();
        }

        // An answer whose last line has no empty line after it still leaves the table's store closed.
        try (ServerSocket plain = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket client = plain.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads request lines up to the first empty one.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nNEW____-*-700\r\n".getBytes());
                } catch (IOException e) {
                }
            });
            answer.start();
            download();
            // Joining ensures the answer was sent before the assertion.
            answer.join();
        }
        assertEquals("NEW     000700", UiUtil.scoreLines[0]);

        // The table now holds one score of six: reading it again, on the scores screen and for
        // a download with no server, still closes its store.
        Game.press(Game.RIGHT_SOFT);
        // Leaving the screen clears scoreLines, and FIRE reopens it, which reloads the table.
        Game.waitFor(() -> UiUtil.scoreLines == null);
        Game.press(Game.FIRE);
        Game.waitFor(() -> UiUtil.scoreLines != null);
        download();
        Game.press(Game.RIGHT_SOFT);
        RecordStore.deleteRecordStore("HighScores");
    }
}
