package unnamed;

/**
 * Thrown when a record store can't be opened, written or deleted; the base of the record store
 * exceptions.
 */
public class RecordStoreException extends Exception {
}
