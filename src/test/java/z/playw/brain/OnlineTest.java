/*
 * Drives the game's online entry first with no server running, then against the ranking server in
 * stubs/, which the test runs as a separate Java process on port 8642 and destroys after the
 * class. A second client registers BOB directly over HTTP, so the name typed in the game is
 * refused as taken. A second name then succeeds and the ranking lists both players.
 */
package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Test;

import app.ui.GameMath;

/** The online entry through the game's own NetworkTask against the stand-in server in stubs/. */
public class OnlineTest {
    private static Process server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The launcher runs the single source file directly; inheritIO sends the server's output
        // to the test's console.
        server = new ProcessBuilder(java, "stubs/RankingServer.java", "8642").inheritIO().start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // The server is taken to be ready as soon as a TCP connection succeeds;
            // try-with-resources closes each probe at once, and the loop gives up after 60 s.
            try (Socket socket = new Socket("localhost", 8642)) {
                return;
            } catch (Exception e) {
                assertTrue("the stand-in server did not start", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
    }

    /** Another device registers a name, as a second player would. */
    private static void registerElsewhere(String name) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8642/pg/miext").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(http.getOutputStream())) {
            out.writeByte(2);
            out.writeByte(5);
            out.writeBytes("other");
            out.writeBytes(name);
        }
        // A first response byte of 0 means the registration worked, so the name is taken when the
        // game tries it.
        assertEquals(0, http.getInputStream().read());
    }

    private static String boxText() {
        Game.waitFor("a box", () -> Mid.canvas.activeScreen != null);
        return new String(Mid.canvas.activeScreen.text);
    }

    /** Types a name with multi-tap keys, then confirms it. */
    private static void typeName(String taps) {
        Game.waitFor("the name entry", () -> Mid.canvas.activeScreen != null && Mid.canvas.activeScreen.mode == 3);
        // Letters are separated by spaces, and a letter's digits are pressed back to back so that
        // the repeated taps step through that key's letters.
        for (String letter : taps.split(" ")) {
            for (char key : letter.toCharArray()) {
                Mid.canvas.keyPressed(key);
                Mid.canvas.keyReleased(key);
            }
            // The 1200 ms wait is longer than the keypad's 1000 ms tap delay, so the next digit
            // starts a new letter instead of changing this one.
            Game.sleep(1200);
        }
        Game.answer(Game.LEFT_SOFT);
    }

    @Test
    public void registersANameSendsTheScoreAndShowsTheRanking() throws Exception {
        Game.toMainMenu();
        Game.mainMenuItem(2);
        Game.waitFor("the online menu", () -> GameMath.screenId == 6);
        // With no server, the connection error and the offer to try again.
        Game.key(Game.FIRE);
        Game.answer(Game.FIRE);
        assertTrue(boxText().startsWith(GameMath.onlineTexts[7]));
        Game.answer(Game.RIGHT_SOFT);
        Game.waitFor("the online menu", () -> GameMath.menuState == 1 && Mid.canvas.activeScreen == null);

        // The server starts only here, so the first attempt above had nothing to connect to.
        startServer();
        registerElsewhere("BOB");
        Game.key(Game.FIRE);
        Game.answer(Game.FIRE);
        // These taps spell BOB, which the other client has just registered.
        typeName("22 666 22");
        // The name is taken: its message, then the name entry again.
        assertEquals(GameMath.onlineTexts[10], boxText());
        Game.closeBox();
        typeName("2 6 2");
        Game.waitFor("the ranking", () -> GameMath.menuState == 7 && GameMath.ranking != null);
        // The name is stored once the server accepts it.
        assertEquals("AMA", Mid.storedUser);
        assertEquals(2, GameMath.ranking.length);
        assertEquals("AMA", GameMath.ranking[0].name);
        assertEquals("WEB", GameMath.ranking[0].detail);
        // The player's own row is the one highlighted.
        assertEquals(GameMath.ranking[0].rank, GameMath.ownRank);
        assertEquals("BOB", GameMath.ranking[1].name);

        // Back, then the ranking alone: the name is known now, so no question.
        Game.key(Game.FIRE);
        Game.waitFor("the online menu", () -> GameMath.menuState == 1 && GameMath.screenId == 6);
        // Clearing the ranking makes the wait below pass only on a freshly fetched one.
        GameMath.ranking = null;
        // The second online item shows the ranking on its own.
        Game.keys(Game.DOWN, Game.FIRE);
        Game.waitFor("the ranking", () -> GameMath.menuState == 7 && GameMath.ranking != null);
        assertEquals(2, GameMath.ranking.length);
    }
}
