package com.mobclick.android;

/**
 * Stand-in for the update service's state values (obfuscated names kept); a.d(a) answers one.
 */
public enum d {
    iC
}
