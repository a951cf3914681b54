/*
 * Picks the main menu's fourth item, confirms the question, and waits for the MIDlet to end. It
 * then finds the link text that the host reported through its message listener. The test takes the
 * 32 hex digits after the link's fixed prefix, turns them into 16 bytes, decrypts them and reads
 * the fields back in order.
 */
package z.playw.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class BuyTest {
    @Test
    public void buyConfirmsThenHandsTheGatewayLinkWithTheEncryptedIdToTheHost() throws Exception {
        Vector<String> messages = new Vector<>();
        // The listener collects every message's text, so the link is found wherever it appears
        // among them.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.toMainMenu();
        Game.mainMenuItem(3);
        Game.answer(Game.FIRE);
        // The game ends so that the host can open the link.
        Game.waitFor("the MIDlet destroyed", () -> Mid.instance == null);
        String prefix = "http://localhost:8642/pg/gw?dat=";
        Game.waitFor("the link", () -> messages.toString().contains(prefix));
        String link = messages.toString().substring(messages.toString().indexOf(prefix) + prefix.length());
        // Two hex digits make one byte, so 32 digits fill the 16-byte payload.
        String hex = link.substring(0, 32);
        byte[] payload = new byte[16];
        for (int i = 0; i < 16; i++) {
            payload[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Mid.decryptBytes(payload)));
        // The JAD's zedid 123a1b2c3d4: 123, then the hex bytes, then the fixed fields.
        assertEquals(123, in.readShort());
        assertEquals(0xa1b2c3d4, in.readInt());
        assertEquals(132, in.read());
        assertEquals(1, in.read());
        assertEquals(1001, in.readInt());
        // The encrypted part must be exactly 32 characters long: either the link ends there or a
        // non-alphanumeric character follows.
        assertTrue(link.length() == 32 || !Character.isLetterOrDigit(link.charAt(32)));
    }
}
