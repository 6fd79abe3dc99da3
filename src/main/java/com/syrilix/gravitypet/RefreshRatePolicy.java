package com.syrilix.gravitypet;

import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Chooses the highest refresh rate offered for the physical resolution currently in use.
 */
final class RefreshRatePolicy {
    /**
     * Only modes with the current physical resolution count, so the rate change never switches
     * resolution. The current rate is the floor, and a null display gives 60.
     */
    static float preferredRate(Display display) {
        if (display == null) return 60f;
        Display.Mode current = display.getMode();
        float selected = current.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                selected = Math.max(selected, mode.getRefreshRate());
            }
        }
        return selected;
    }

    static void apply(Window window, Display display) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        float selected = preferredRate(display);
        // Writes only when the rate differs by more than 0.1 Hz, which avoids repeated
        // setAttributes calls.
        if (Math.abs(attributes.preferredRefreshRate - selected) > 0.1f) {
            attributes.preferredRefreshRate = selected;
            window.setAttributes(attributes);
        }
    }

    /**
     * Frame interval in seconds; rates below 30 Hz or invalid fall back to 60 Hz, capped at 240 Hz.
     */
    static float frameStepSeconds(Display display) {
        float refreshRate = display == null ? 60f : display.getRefreshRate();
        // Worked values: 144 Hz gives 1/144 ≈ 0.0069 s, 20 Hz or NaN gives 1/60 s, and 360 Hz is
        // capped at 1/240 s.
        if (!Float.isFinite(refreshRate) || refreshRate < 30f) refreshRate = 60f;
        return 1f / Math.min(240f, refreshRate);
    }
}
