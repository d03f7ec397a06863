/*
 * Gives a path-based way to open a connection through the device layer, passing READ_WRITE and
 * true on every request; READ and WRITE are defined alongside it.
 */
package unnamed;

import java.io.IOException;

import org.meteoroid.plugin.device.MIDPDevice;

public final class FileAccess {
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    public static Connection openFile(String path) throws IOException {
        // Always opens READ_WRITE, whatever access the caller needs.
        return MIDPDevice.a(path, READ_WRITE, true);
    }
}
