package com.syrilix.gravitypet;

/** Elapsed-time helpers for the physics loop. */
final class WorldTimingPolicy {
    private WorldTimingPolicy() {}

    /** Converts a per-frame retention factor at 60 Hz to the given elapsed time. */
    static float contactRetention(float retentionAt60Hz, float seconds) {
        // For example, 0.9 per frame over 1/30 s gives 0.81. Negative time counts as zero and
        // gives 1.
        return (float) Math.pow(retentionAt60Hz, Math.max(0f, seconds) * 60f);
    }

    /** Consumes everything once past the late threshold, otherwise at most one step. */
    static float consumeSeconds(float accumulatedSeconds, float physicsStepSeconds,
                                float maximumAccumulatedSeconds) {
        // For example, with a 1/60 s step and a 0.25 s limit, 0.3 s is consumed whole, while 0.01
        // s is consumed as 0.01.
        return accumulatedSeconds > maximumAccumulatedSeconds
                ? accumulatedSeconds : Math.min(accumulatedSeconds, physicsStepSeconds);
    }

    static int requiredIntervals(float seconds, float secondsPerInterval) {
        // Always at least one interval, even for zero time. For example, 0.05 s at 0.02 s per
        // interval gives 3.
        return Math.max(1, (int) Math.ceil(seconds / secondsPerInterval));
    }
}
