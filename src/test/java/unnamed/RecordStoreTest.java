package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    @Before
    public void setUp() {
        ActivityHolder.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void recordsAddedAndSetAreReadBackAfterReopening() throws Exception {
        RecordStore store = RecordStore.open("Loader_hytx", true);
        assertEquals(1, store.addRecord(new byte[] {1, 2}, 0, 2));
        assertEquals(2, store.addRecord(new byte[0], 0, 0));
        store.setRecord(1, new byte[] {7, 8, 9}, 0, 3);
        store.close();

        store = RecordStore.open("Loader_hytx", true);
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(new byte[] {7, 8, 9}, store.getRecord(1));
        assertEquals(0, store.getRecordSize(2));
        assertEquals(3, store.getNextRecordId());
    }

    @Test
    public void addAndSetCopyFromTheGivenOffset() throws Exception {
        RecordStore store = RecordStore.open("Loader_hytx", true);
        store.addRecord(new byte[] {0, 5, 6}, 1, 2);
        assertArrayEquals(new byte[] {5, 6}, store.getRecord(1));
        store.setRecord(1, new byte[] {0, 0, 7, 8}, 2, 2);
        assertArrayEquals(new byte[] {7, 8}, store.getRecord(1));
    }

    @Test
    public void deleteRemovesTheStoreAndFailsWhenNoneIsThere() throws Exception {
        RecordStore store = RecordStore.open("SanGuo_1_hytx", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.close();
        RecordStore.delete("SanGuo_1_hytx");

        assertEquals(0, RecordStore.open("SanGuo_1_hytx", true).getNumRecords());
        RecordStore.delete("SanGuo_1_hytx");
        assertThrows(RecordStoreException.class, () -> RecordStore.delete("SanGuo_1_hytx"));
    }

    @Test
    public void missingRecordsAndAClosedStoreThrow() throws Exception {
        assertThrows(RecordStoreException.class, () -> RecordStore.open("sangfree", false));
        RecordStore store = RecordStore.open("sangfree", true);
        assertThrows(InvalidRecordIdException.class, () -> store.getRecord(1));
        assertThrows(InvalidRecordIdException.class, () -> store.getRecordSize(1));
        assertThrows(InvalidRecordIdException.class, () -> store.setRecord(1, new byte[1], 0, 1));
        store.close();
        assertThrows(RecordStoreNotOpenException.class, () -> store.getNumRecords());
        assertThrows(RecordStoreNotOpenException.class, () -> store.addRecord(new byte[1], 0, 1));
    }
}
