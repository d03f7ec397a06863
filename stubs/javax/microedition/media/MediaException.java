package javax.microedition.media;

/**
 * Stand-in for the J2ME runtime's javax.microedition.media.MediaException: a player operation
 * that failed.
 */
public class MediaException extends Exception {
}
