package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the J2ME runtime's helper javax.microedition.enhance.MIDPHelper (obfuscated
 * names kept). o(path) opens the class-path resource at path ("/an.hy" is the resource an.hy),
 * or returns null when there is none.
 */
public final class MIDPHelper {
    public static InputStream o(String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
