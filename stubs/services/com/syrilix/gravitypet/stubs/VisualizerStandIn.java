package com.syrilix.gravitypet.stubs;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the device's audio effect service behind {@link Visualizer}: the capture size range
 * and maximum capture rate a phone reports, which Robolectric's own Visualizer shadow leaves out.
 */
@Implements(Visualizer.class)
public class VisualizerStandIn extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Fixed here, unlike Android, where the device reports this range.
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20_000;
    }
}
