package unnamed;

/**
 * Thrown for a record id that the store doesn't hold.
 */
public class InvalidRecordIdException extends RecordStoreException {
}
