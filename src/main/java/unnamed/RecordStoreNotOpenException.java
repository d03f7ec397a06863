package unnamed;

/**
 * Thrown by a record store used after it was closed.
 */
public class RecordStoreNotOpenException extends RecordStoreException {
}
