/*
 * Lazily created singleton that owns a fixed twelve-slot array of media players and closes the
 * used slots on demand; highestSlot marks the last slot releaseAll visits, with -1 meaning none.
 */
package app.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPool {

    private static byte highestSlot;

    private static AudioPool instance = null;
    private static Player[] players = null;

    private AudioPool() {
        players = new Player[12];

        Manager.getSupportedContentTypes(null);
        highestSlot = -1;
    }

    public static AudioPool getInstance() {
        if (instance == null) {
            instance = new AudioPool();
        }
        return instance;
    }

    public final void releaseAll() {
        // The bound is inclusive, so with highestSlot at -1 the loop body never runs.
        for (int i = 0; i <= highestSlot; ++i) {
            closePlayer(i);
        }
        highestSlot = -1;
    }

    private static void closePlayer(int slot) {
        if (players[slot] != null) {
            players[slot].close();
        }
    }
}
