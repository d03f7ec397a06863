package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the J2ME runtime's javax.microedition.media.Manager. A player gets its states and
 * volume but no sound device, so the media in the stream is not read.
 */
public final class Manager {
    /**
     * Both arguments are ignored and it never throws, unlike MMAPI's Manager.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new Player();
    }
}
