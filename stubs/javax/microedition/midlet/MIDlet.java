package javax.microedition.midlet;

/**
 * Stand-in for the J2ME runtime's MIDlet (javax.microedition.midlet.MIDlet), the base of the
 * game's Midlet. The code calls none of its members; PayCanvas and Dispatcher take one as the
 * application's handle.
 */
public abstract class MIDlet {
}
