package app.ui;

import java.util.Vector;

import z.playw.brain.Mid;

/**
 * The key queue between the canvas's key callbacks (UI thread) and the game thread: a press comes
 * out as event type 0, a release as 1, and the consumer sets eventType to -100 once it has taken
 * the event. While text entry is active, digit keys type into buffer instead, multi-tap style.
 */
public final class MultiTapKeypad {
    // A second tap of the same key within this time turns the last letter into the next one.
    private static final long TAP_DELAY = 1000L;
    /**
     * One letter group per key; type indexes it by keyCode - '0', so only the first ten groups are
     * read.
     */
    private final String[] groups;
    private final Vector queue = new Vector();
    /**
     * Volatile so the game thread can poll it without taking the lock.
     */
    public volatile boolean hasPending = false;
    public int eventType = -100;
    public StringBuffer buffer = new StringBuffer();
    private boolean active = false;
    private int maxLength;
    private int lastTapKey = -1;
    private int tapIndex;
    private long lastTapTime;

    /**
     * One '^'-separated group of letters per key, in key order 0..9, then * and #.
     */
    public MultiTapKeypad(String keyMap) {
        groups = GameMath.splitString(keyMap, '^');
    }

    public final synchronized void press(int keyCode) {
        // While entry is active only digits go to the buffer; other keys still queue, so soft keys
        // keep working.
        if (active && keyCode >= '0' && keyCode <= '9') {
            type(keyCode);
            return;
        }
        add(0, keyCode);
    }

    public final synchronized void release(int keyCode) {
        // Its press never queued, so the release is dropped as well.
        if (active && keyCode >= '0' && keyCode <= '9') {
            return;
        }
        add(1, keyCode);
    }

    public final synchronized char nextKey() {
        // The queue must not be empty: check hasPending first, or elementAt throws.
        int[] event = (int[]) queue.elementAt(0);
        queue.removeElementAt(0);
        hasPending = !queue.isEmpty();
        eventType = event[0];
        return (char) event[1];
    }

    public final synchronized void reset() {
        queue.removeAllElements();
        hasPending = false;
        eventType = -100;
        lastTapKey = -1;
    }

    public final void setActive(boolean on, int maxLength) {
        this.active = on;
        this.maxLength = maxLength;
        // The buffer is kept as it is; only the tap run ends, so the next digit starts a new
        // letter.
        lastTapKey = -1;
    }

    private void add(int type, int keyCode) {
        // Negative codes are the device's control keys; every other code is its character.
        queue.addElement(new int[]{type, keyCode < 0 ? Mid.keyToChar(keyCode) : keyCode});
        hasPending = true;
        // Any queued key ends a tap run.
        lastTapKey = -1;
    }

    private void type(int keyCode) {
        String group = groups[keyCode - '0'];
        long now = System.currentTimeMillis();
        // With group "ABC", a second tap within a second turns A into B, and a fourth wraps back
        // to A.
        if (keyCode == lastTapKey && now - lastTapTime < TAP_DELAY && buffer.length() > 0) {
            tapIndex = (tapIndex + 1) % group.length();
            buffer.setCharAt(buffer.length() - 1, group.charAt(tapIndex));
        } else if (buffer.length() < maxLength) {
            tapIndex = 0;
            buffer.append(group.charAt(0));
        }
        lastTapKey = keyCode;
        lastTapTime = now;
    }
}
