package javax.microedition.media.control;

/**
 * Stand-in for the J2ME runtime's javax.microedition.media.control.VolumeControl: a player's
 * volume, 0 to 100, and mute.
 */
public interface VolumeControl {
    /**
     * MMAPI's VolumeControl also has getLevel and isMuted.
     */
    int setLevel(int level);

    void setMute(boolean mute);
}
