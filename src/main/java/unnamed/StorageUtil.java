/*
 * Locates a record store's file among the Activity's private files. exists and openInputStream
 * both build the name through toFileName and add ".dat", so they reach the same file RecordStore
 * writes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds and reads a record store's file among the Activity's files, where RecordStore writes it
 * as toFileName(name) + ".dat".
 */
public final class StorageUtil {
    public static boolean exists(String name) {
        return ActivityHolder.getActivity().getFileStreamPath(toFileName(name) + ".dat").exists();
    }

    public static InputStream openInputStream(String name) throws IOException {
        return ActivityHolder.getActivity().openFileInput(toFileName(name) + ".dat");
    }

    /**
     * A store name may hold any character, a file name no path separator.
     */
    public static String toFileName(String name) {
        // "a/b" becomes "a_b.dat", so the store names "a/b" and "a_b" map to one file.
        return name.replace('/', '_');
    }
}
