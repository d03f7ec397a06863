package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the J2ME runtime's media player (javax.microedition.media.Player, with the
 * runtime's own bR(), which gets the player ready to start). It keeps the MMAPI states (0 closed,
 * 100 unrealized, 300 prefetched, 400 started), the loop count and the volume, and is its own
 * VolumeControl; no sound is played.
 */
public class Player implements VolumeControl {
    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int level = 100;
    private boolean muted;

    Player() {
    }

    public void bR() throws MediaException {
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        // Sets STARTED even on a closed player, where MMAPI throws IllegalStateException.
        state = STARTED;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    /** -1 loops without end. */
    public void setLoopCount(int count) {
        // Any count is kept, 0 included, though MMAPI rejects 0 with IllegalArgumentException.
        loopCount = count;
    }

    /** Returns the player itself for "VolumeControl", else null. */
    public Object getControl(String type) {
        return "VolumeControl".equals(type) ? this : null;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }
}
