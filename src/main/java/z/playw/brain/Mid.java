/*
 * Runs a MIDlet whose one worker thread loads saved state and application properties, builds the
 * game canvas, runs its loop until it returns, then exits. Saved state is five fields:
 * length-prefixed UTF-8 strings plus a long and an int. They are encrypted in 8-byte XTEA blocks
 * and kept as the only record of the store "udd". Loading decrypts and parses that record, and any
 * failure resets the fields to defaults and writes them back. Application properties decide which
 * first-menu entries stay and which server URLs are built. Most state sits in static fields shared
 * with the canvas.
 */
package z.playw.brain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.ui.AudioPool;
import app.ui.GameMath;

/**
 * Serves as both the MIDlet lifecycle and the Runnable that the game thread runs.
 */
public class Mid
        extends MIDlet
        implements Runnable {

    /**
     * Indexed in step with languageNames, five entries each.
     */
    public static final String[] languageKeys = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\321OL"};
    public static int titleIndex;
    public static Mid instance;
    public static Display display;
    public static GameMath canvas;
    public static Thread thread;
    public static String appVersion;
    public static String zedId = "";
    public static String storedUser = "";
    public static String storedToken = "";
    public static String storedSession = "";
    public static long lastTime = 0L;
    public static int savedStage;
    public static String pwCu;
    public static String pgServer;
    public static String serverUrl;
    public static String gatewayUrl;
    public static boolean pgReady = false;
    public static boolean pgEnabled = false;
    public static boolean buyEnabled = false;
    /**
     * Holds 0 to 4, one value per entry of the two language arrays.
     */
    public static short[] languageItems = {0, 1, 2, 3, 4};
    // XTEA key for the record store (placeholder)
    public static int[] xteaKey;

    static {
        // -1 marks no saved stage, and loadState falls back to it.
        savedStage = -1;
        xteaKey = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
    }

    /**
     * Called on every start and resume, but the thread is created only while instance is null.
     * Later calls just show the canvas again once it exists.
     */
    public void startApp() {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
        // The canvas may still be null if the thread has not built it yet, and run sets it as
        // current itself in that case.
        if (canvas != null)
            display.setCurrent(canvas);
    }

    /**
     * Releases audio, font and canvas resources, then drops the canvas so a later run builds a new
     * one.
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        AudioPool.getInstance().releaseAll();
        GameMath.releaseFont();
        // canvas is cleared after the first destroy, so a second one skips the release.
        if (canvas != null)
            canvas.releaseResources();
        GameMath.collectGarbage();

        canvas = null;
    }

    /**
     * Called by run after the game loop ends. A refused destroy is only printed, and instance is
     * cleared either way so a later startApp starts a fresh thread.
     */
    public final void exitApp() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public static void pauseGame() {
        // This applies only to a puzzle under way (menuState 2 past gameState 3). Its state is kept
        // in pausedState while the pause menu is shown: screen 10 in the test, 9 in practice.
        if (GameMath.menuState == 2 && GameMath.gameState > 3) {
            GameMath.pausedState = GameMath.gameState;
            GameMath.menuState = 1;
            GameMath.gameState = 1;
            if (GameMath.playMode == 1) {
                canvas.setScreen((byte) 10, (byte) 1);
            } else {
                canvas.setScreen((byte) 9, (byte) 1);
            }
        }
    }

    /**
     * readAppProperties runs first so menu items and URLs are set before the canvas is created.
     * runGameLoop holds this thread until the game ends, and then the MIDlet exits.
     */
    public void run() {
        readAppProperties();
        if (canvas == null) {
            canvas = new GameMath();
            display.setCurrent(canvas);
        }
        canvas.runGameLoop();
        exitApp();
    }

    // record layout: zedId, storedUser, storedSession, lastTime, savedStage
    public static void saveState() {
        // Each string becomes one length byte plus its UTF-8 bytes, followed by 8 bytes of long
        // and 4 of int. For example, zedId "ab" with the other strings empty gives 3+1+1+8+4 = 17
        // bytes, padded to 24 by encryption.
        try {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            DataOutputStream dataos = new DataOutputStream(bytestream);
            dataos.write(encodeString(zedId));
            dataos.write(encodeString(storedUser));
            dataos.write(encodeString(storedSession));
            dataos.writeLong(lastTime);
            dataos.writeInt(savedStage);
            // Encrypts the bytes and replaces whatever record the store held.
            saveStream("udd", bytestream);
            dataos.close();
            bytestream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadState() {
        try {
            // A missing store makes openRecord return null, so the first read throws. The catch
            // then resets all five fields, stamps lastTime with the current time and writes a
            // fresh record.
            DataInputStream datain = openRecord("udd");
            zedId = readPrefixedString(datain);
            storedUser = readPrefixedString(datain);
            storedSession = readPrefixedString(datain);
            lastTime = datain.readLong();
            savedStage = datain.readInt();
        } catch (Exception e) {
            zedId = "";
            storedUser = "";
            storedSession = "";
            lastTime = System.currentTimeMillis();
            savedStage = -1;
            saveState();
        }
    }

    public static void readAppProperties() {
        // loadState runs first, so the zedid property read below replaces the zedId loaded from
        // the record, and it is null when that property is absent.
        loadState();
        appVersion = instance.getAppProperty("MIDlet-Version");
        String pw_cu = instance.getAppProperty("pw_cu");
        if (pw_cu == null) {
            pw_cu = "NONE";
        }
        pwCu = pw_cu;
        zedId = instance.getAppProperty("zedid");
        pgServer = instance.getAppProperty("pg_server");
        String sflags = instance.getAppProperty("sflags");
        // Both flags start true only when zedid and pg_server are both present.
        if ((zedId != null) && (pgServer != null)) {
            pgReady = true;
            pgEnabled = true;
        }
        // sflags counts only at exactly 4 characters. Character 0 can clear pgReady but never set
        // it, and character 1 sets buyEnabled. With "0100", pgEnabled stays true, pgReady is
        // cleared and buying is enabled.
        if ((sflags != null) && (sflags.length() == 4)) {
            if (pgReady)
                pgReady = (sflags.charAt(0) == '1');
            buyEnabled = (sflags.charAt(1) == '1');
        }
        removeDisabledItems();
        serverUrl = buildServerUrl(0);
        gatewayUrl = buildServerUrl(1);
    }

    /**
     * Drops id 19 from GameMath.menuItems[0] when pgReady is false and id 20 when buyEnabled is
     * false. The new length subtracts one per disabled flag, so it matches the copy count when
     * each id appears exactly once.
     */
    public static void removeDisabledItems() {
        int n = GameMath.menuItems[0].length;
        if (!pgReady) {
            n--;
        }
        if (!buyEnabled) {
            n--;
        }
        short[] trimmed = new short[n];
        int idx = 0;
        for (int i = 0; i < GameMath.menuItems[0].length; i++) {
            if (!(!pgReady && (GameMath.menuItems[0][i] == 19))) {
                if (!(!buyEnabled && (GameMath.menuItems[0][i] == 20))) {
                    trimmed[idx] = GameMath.menuItems[0][i];
                    idx++;
                }
            }
        }
        GameMath.menuItems[0] = trimmed;
    }

    public static String buildServerUrl(int kind) {
        StringBuffer url = new StringBuffer("http://");
        url.append(pgServer);
        url.append("/pg/");
        switch (kind) {
            case 0:
                url.append("miext");
                break;
            case 1:
                url.append("gw");
                break;
        }
        return url.toString();
    }

    /**
     * Opens the store, creating it if absent, deletes every record and then the store itself. Any
     * failure is only printed.
     */
    public static void deleteRecords(String recordstore) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordstore, true);
            RecordEnumeration recenum = rs.enumerateRecords(null, null, false);
            while (recenum.hasNextElement()) {
                rs.deleteRecord(recenum.nextRecordId());
            }
            // An open store cannot be deleted.
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordstore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStream(String recordstore, ByteArrayOutputStream bytestream) {
        saveRecord(recordstore, bytestream.toByteArray());
        try {
            bytestream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps exactly one record, because all existing records are deleted before the encrypted
     * bytes are added. On failure the store is closed through closeStore.
     */
    public static void saveRecord(String recordstore, byte[] record) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordstore, true);
            RecordEnumeration recenum = rs.enumerateRecords(null, null, false);
            while (recenum.hasNextElement()) {
                rs.deleteRecord(recenum.nextRecordId());
            }
            record = encryptBytes(record);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(rs);
        }
    }

    public static DataInputStream openRecord(String recordstore) {
        RecordStore rs = null;
        try {
            DataInputStream data;
            // Opens an existing store only (false means no create) and decrypts its first record.
            // The stream wraps an in-memory array, so it stays readable after the store closes. A
            // missing or empty store returns null.
            rs = RecordStore.openRecordStore(recordstore, false);
            RecordEnumeration recenum = rs.enumerateRecords(null, null, false);
            byte[] store = recenum.nextRecord();
            store = decryptBytes(store);
            ByteArrayInputStream bytein = new ByteArrayInputStream(store);
            data = new DataInputStream(bytein);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            closeStore(rs);
            return null;
        }
    }

    // Closes a store left open by a failed read or write.
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one length-prefixed string from bytein, then closes the wrapper, which also closes
     * bytein.
     */
    public static String readString(ByteArrayInputStream bytein) {
        String value = null;
        DataInputStream data;
        try {
            data = new DataInputStream(bytein);
            value = readPrefixedString(data);
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    // reads a string prefixed by a one-byte length
    public static String readPrefixedString(DataInputStream data) {
        try {
            // The length byte is unsigned, 0 to 255; a length of 0 returns "".
            int length = data.readUnsignedByte();
            if (length <= 0) {
                return "";
            }
            // A stream that ends early throws here, and the whole string comes back as "" rather
            // than a partial one.
            byte[] buff = new byte[length];
            for (int i = 0; i < buff.length; i++) {
                buff[i] = data.readByte();
            }
            return new String(buff, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes the UTF-8 byte count as one byte, then the bytes, so "hé" becomes {3, 'h', 0xC3,
     * 0xA9}. It falls back to the platform encoding if UTF-8 is unavailable.
     */
    public static byte[] encodeString(String s) {
        if (s == null) s = "";
        byte[] in = null;
        try {
            in = s.getBytes("UTF-8");
        } catch (Exception e) {
            in = s.getBytes();
        }
        byte[] out = new byte[in.length + 1];
        out[0] = (byte) in.length;
        for (int i = 0; i < in.length; i++) {
            out[i + 1] = in[i];
        }
        return out;
    }

    /**
     * Rounds the length up to whole 8-byte blocks and zero-pads, so 13 bytes become 2 blocks of 16
     * bytes. Each block is enciphered on its own with the same key, and the padding is not removed
     * on decryption.
     */
    public static final byte[] encryptBytes(byte[] data) {
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            blocks++;
        }
        byte[] enc = new byte[blocks * 8], out = new byte[enc.length];
        System.arraycopy(data, 0, enc, 0, data.length);
        for (int x = 0; x < blocks; x++) {
            System.arraycopy(xteaBlock(enc, (x * 8), false), 0, out, (x * 8), 8);
        }
        return out;
    }

    // XTEA on one 8-byte block at offset, 32 rounds
    public static final byte[] xteaBlock(byte[] in, int offset, boolean decrypt) {
        // Packs bytes 0-3 into y and 4-7 into z as little-endian ints, runs 32 rounds, and unpacks
        // them the same way into a new array, leaving the input unchanged.
        int y, z, sum, delta, block;

        block = 32;
        y = in[offset++] & 0xFF |
                (in[offset++] & 0xFF) << 8 |
                (in[offset++] & 0xFF) << 16 |
                in[offset++] << 24;
        z = in[offset++] & 0xFF |
                (in[offset++] & 0xFF) << 8 |
                (in[offset++] & 0xFF) << 16 |
                in[offset] << 24;

        // Encryption starts sum at 0 and adds delta each round. Decryption starts at delta << 5,
        // which is delta times 32 and the sum left after 32 rounds, then undoes the rounds in
        // reverse order.
        if (decrypt == false) {
            sum = 0;
            delta = 0x9E3779B9;
            while (block-- > 0) {
                y += (z << 4 ^ z >> 5) + z ^ sum + xteaKey[sum & 3];
                sum += delta;
                z += (y << 4 ^ y >> 5) + y ^ sum + xteaKey[sum >> 11 & 3];
            }
        } else {
            delta = 0x9E3779B9;
            sum = delta << 5;
            while (block-- > 0) {
                z -= (y << 4 ^ y >> 5) + y ^ sum + xteaKey[sum >> 11 & 3];
                sum -= delta;
                y -= (z << 4 ^ z >> 5) + z ^ sum + xteaKey[sum & 3];
            }
        }

        byte[] out = new byte[8];
        out[0] = (byte) y;
        out[1] = (byte) (y >>> 8);
        out[2] = (byte) (y >>> 16);
        out[3] = (byte) (y >>> 24);
        out[4] = (byte) z;
        out[5] = (byte) (z >>> 8);
        out[6] = (byte) (z >>> 16);
        out[7] = (byte) (z >>> 24);
        return out;
    }

    /**
     * Works on whole 8-byte blocks only, so any trailing partial block stays zero in the output.
     */
    public static byte[] decryptBytes(byte[] in) {
        byte[] out = new byte[in.length];
        int blocks = in.length / 8;
        for (int x = 0; x < blocks; x++) {
            System.arraycopy(xteaBlock(in, (x * 8), true), 0, out, (x * 8), 8);
        }
        return out;
    }

    /**
     * {0x0A, 0xFF} gives "0AFF", or "0A FF " with space set, trailing space included.
     */
    public static final String toHex(byte[] buff, boolean space) {
        StringBuffer r = new StringBuffer(buff.length * 2);
        for (int x = 0; x < buff.length; x++) {
            int n = buff[x] & 0xFF;
            if (n < 0x10) {
                r.append('0');
            }
            r.append(Integer.toHexString(n));
            if (space) {
                r.append(' ');
            }
        }
        return r.toString().toUpperCase();
    }

    /**
     * Maps key codes -1 to -8 to 5, 6, 3, 4, 2, 0, 1 and 9 in that order, and every other code
     * gives 8.
     */
    public static char keyToChar(int key) {
        switch (key) {
            case -1:
                return 5;
            case -2:
                return 6;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 2;
            case -6:
                return 0;
            case -7:
                return 1;
            case -8:
                return 9;
            default:
                return 8;
        }
    }

}
