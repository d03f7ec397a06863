/*
 * Keeps numbered byte-array records for a named store in memory and mirrors the whole set to a
 * private app file. open either loads that file or writes an empty one. addRecord and setRecord
 * rewrite the full file through persist, which raises a version counter. Most read calls first run
 * refreshFromStorage, which reloads the file only when its stored version is newer than the one in
 * memory. Every public instance method calls ensureOpen first, so it works only between a
 * successful open and close.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class RecordStore {
    /**
     * Every store name is prefixed, so a store named "scores" is looked up as "rms_scores".
     */
    private static final String PREFIX = "rms_";
    public static final int AUTHMODE_PRIVATE = 0;
    public static final int AUTHMODE_ANY = 1;
    /**
     * Raised on each write and stored first in the file; refreshFromStorage compares against it to
     * detect a newer copy on disk.
     */
    private int version;
    private long lastModified;
    /**
     * Highest id handed out so far; addRecord increments it before use, so the first id is 1.
     */
    private int lastRecordId;
    /**
     * Sum of payload lengths only, excluding headers; recomputed after each load or write.
     */
    private int dataSize;
    private String name;
    private HashMap records;
    private HashSet listeners;
    private boolean opened;
    public static final String LOG_TAG = "RMS";

    private RecordStore(String name) {
        this.listeners = new HashSet();
        this.records = new HashMap();
        this.name = name;
    }

    /**
     * An existing file is loaded; otherwise, with createIfNotExist, an empty store is written at
     * once, and without it RecordStoreException is thrown. Any read or write failure is logged and
     * surfaces as RecordStoreException.
     */
    public static RecordStore open(String name, boolean createIfNotExist) throws RecordStoreException {
        RecordStore store = new RecordStore(name);

        if (StorageUtil.exists(PREFIX + name)) {
            try {
                DataInputStream di = new DataInputStream(StorageUtil.openInputStream(PREFIX + name));
                try {
                    // readState fills the fresh store's fields; the finally still closes the
                    // stream if a truncated file throws EOFException.
                    store.readState(di);
                } finally {
                    di.close();
                }


            } catch (Exception e) {

                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
                throw new RecordStoreException();
            }
        } else {
            if (!createIfNotExist)
                throw new RecordStoreException();
            try {
                // Writing the empty store creates the file with version 1, lastRecordId 0 and a
                // record count of 0.
                store.persist();
            } catch (Exception e) {

                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
                throw new RecordStoreException();
            }
        }
        // Set only after loading or creating succeeds, since every failure above throws first.
        store.opened = true;
        return store;
    }


    /**
     * Layout is a version int, a timestamp long, lastRecordId int and count int, then id int,
     * length int and bytes per record. For example, a single 3-byte record makes 20 header bytes
     * plus 11, 31 in all.
     */
    private synchronized void writeState(DataOutputStream os) throws IOException {
        this.version++;

        os.writeInt(version);
        os.writeLong(System.currentTimeMillis());
        os.writeInt(lastRecordId);
        os.writeInt(records.size());
        Iterator it = records.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            os.writeInt(((Integer) entry.getKey()).intValue());

            byte[] data = (byte[]) entry.getValue();

            os.writeInt(data.length);
            os.write(data);
        }
    }

    private void recomputeDataSize() {
        this.dataSize = 0;

        Iterator it = records.values().iterator();

        while (it.hasNext()) {
            byte[] data = (byte[]) it.next();

            this.dataSize += data.length;
        }
    }


    private synchronized void refreshFromStorage() {
        if (StorageUtil.exists(PREFIX + name)) {
            try {
                DataInputStream di = new DataInputStream(StorageUtil.openInputStream(PREFIX + name));
                // Only the leading version int is read first, so a store that is already current
                // costs one small read.
                int newVersion = di.readInt();
                di.close();
                // Newer only when the file was written after this object last loaded or wrote it;
                // equal versions keep the memory copy.
                if (newVersion > version) { // we're out of date!
                    di = new DataInputStream(StorageUtil.openInputStream(PREFIX + name));
                    readState(di);
                    di.close();
                }
            } catch (Exception e) {

                // Failures are logged and the state already in memory is kept.
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    private synchronized void persist() throws IOException {

        String fileName = StorageUtil.toFileName(PREFIX + name);

        // MODE_PRIVATE makes the file readable only by this app; the name is the converted name
        // plus ".dat".
        DataOutputStream dos = new DataOutputStream(ActivityHolder.getActivity().openFileOutput(fileName + ".dat", Context.MODE_PRIVATE));
        try {
            writeState(dos);

            dos.flush();
        } finally {
            dos.close();
        }

        recomputeDataSize();

    }


    private boolean ensureOpen() throws RecordStoreNotOpenException {
        if (!opened) {
            Log.e(LOG_TAG, "RecordStoreNotOpenException");
            throw new RecordStoreNotOpenException();
        }
        return opened;
    }

    private synchronized void readState(DataInputStream is) throws IOException {


        // Fields are read in exactly the order writeState writes them, so a change to one must be
        // mirrored in the other.
        version = is.readInt();
        lastModified = is.readLong();
        lastRecordId = is.readInt();
        int count = is.readInt();


        for (int i = 0; i < count; i++) {
            int recordId = is.readInt();
            int recordLength = is.readInt();
            // readFully throws EOFException if the file ends before recordLength bytes.
            byte[] data = new byte[recordLength];
            is.readFully(data);
            records.put(recordId, data);
        }

        recomputeDataSize();
    }

    public static void delete(String name) throws RecordStoreException {
        String fileName = StorageUtil.toFileName(PREFIX + name);

        // Context.deleteFile returns false when no file was removed, which is reported as
        // RecordStoreException.
        boolean deleted = ActivityHolder.getActivity().deleteFile(fileName + ".dat");
        if (!deleted)
            throw new RecordStoreException();
    }


    public final int getRecordSize(int recordId) throws InvalidRecordIdException, RecordStoreNotOpenException {
        ensureOpen();
        refreshFromStorage();
        if (!records.containsKey(recordId)) {
            throw new InvalidRecordIdException();
        }
        return ((byte[]) records.get(recordId)).length;
    }


    public final byte[] getRecord(int recordId) throws InvalidRecordIdException, RecordStoreNotOpenException {
        ensureOpen();
        refreshFromStorage();

        if (!records.containsKey(recordId)) {
            throw new InvalidRecordIdException();
        }


        // The clone means a caller changing the returned array does not alter the stored record.
        return ((byte[]) records.get(recordId)).clone();
    }

  
	public final void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws InvalidRecordIdException, RecordStoreNotOpenException {
		ensureOpen();

		if (!records.containsKey(recordId))
		{
			throw new InvalidRecordIdException();
		}
		
		records.remove(recordId);

		// A private copy of the range keeps later changes to newData from reaching the store.
		byte[] recordBytes = new byte[numBytes];
        System.arraycopy(newData,offset,recordBytes,0,numBytes);

		records.put(recordId, recordBytes);

		try {
			persist();
		} catch (Exception e) {
			;
		}

		// listeners are walked but not notified
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			iter.next();
		}
	}

    
    

    public final void close() throws RecordStoreNotOpenException {
        ensureOpen();
        refreshFromStorage();
        listeners.clear();
        listeners = null;
        records.clear();
        // After this, every public instance method throws RecordStoreNotOpenException through
        // ensureOpen.
        opened = false;
        records = null;
        name = null;
        System.gc();
    }


    public final int getNumRecords() throws RecordStoreNotOpenException {
        ensureOpen();
        refreshFromStorage();
        return this.records.size();
    }


    public final int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        ensureOpen();

        // The id is assigned before the copy, so with lastRecordId 4 the new record gets id 5.
        lastRecordId++;

        byte[] recordBytes = new byte[numBytes];

        // A zero-length request stores an empty array without touching data.
        if (numBytes != 0)
            System.arraycopy(data, offset, recordBytes, 0, numBytes);

        records.put(lastRecordId, recordBytes);

        try {
            persist();
        } catch (Exception e) {
            // A failed write surfaces to the caller as RecordStoreException.
            throw new RecordStoreException();
        }

        // listeners are walked but not notified
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            iter.next();
        }

        return lastRecordId;
    }

    public final int getNextRecordId() throws RecordStoreNotOpenException {
        ensureOpen();
        refreshFromStorage();
        // Refreshing first takes in ids written through another instance; the result is the id the
        // next addRecord will give, provided nothing changes in between.
        return lastRecordId + 1;
    }
}
