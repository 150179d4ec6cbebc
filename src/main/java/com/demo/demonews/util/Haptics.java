/*
 * Plays a brief system haptic on a given view for button taps; a single static helper with no
 * state.
 */
package com.demo.demonews.util;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Short haptic feedback for taps on likes, sends and similar buttons.
 */
public final class Haptics {

    private Haptics() {}

    /**
     * Uses the view's own feedback, so the system setting for touch feedback is respected.
     */
    public static void tap(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
