package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the J2ME runtime's helper javax.microedition.enhance.MIDPHelper (obfuscated
 * names kept). o(path) opens the class-path resource at path ("/an.hy" is the resource an.hy),
 * or returns null when there is none. The resource is read whole, so skip() always skips all
 * it is asked to, as the game's readers expect.
 */
public final class MIDPHelper {
    public static InputStream o(String path) {
        try (InputStream in = MIDPHelper.class.getResourceAsStream(path)) {
            return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
}
