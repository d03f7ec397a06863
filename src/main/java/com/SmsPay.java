/*
 * Adds one callback to Screen, onOption, through which a finished purchase reports its outcome.
 */
package com;

import unnamed.Screen;

/**
 * The screen that a purchase on PayCanvas returns to. PayCanvas hands it the result, 1 paid and
 * 0 cancelled or failed, and then shows it again.
 */
public interface SmsPay extends Screen {
    void onOption(int choice);
}
