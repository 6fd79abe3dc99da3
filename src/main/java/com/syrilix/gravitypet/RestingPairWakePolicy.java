package com.syrilix.gravitypet;

/** Decides when a contact pair must become active again. */
final class RestingPairWakePolicy {
    /** Leaves ordinary settling headroom above the expected gravity closing speed. */
    private static final float GRAVITY_ALLOWANCE = 35f;
    /** A genuinely new touch/impact should still wake resting pets. */
    private static final float MINIMUM_IMPACT_SPEED = 100f;

    private RestingPairWakePolicy() {}

    /**
     * Dragging always wakes and entry settling never does. Otherwise the pair wakes above max(100,
     * gravity + 35): an expected 80 gives 115, and a negative expectation gives 100.
     */
    static boolean shouldWake(boolean eitherDragging, boolean entrySettling,
            float closingSpeed, float expectedGravityClosing) {
        if (eitherDragging) return true;
        if (entrySettling) return false;
        float threshold = Math.max(MINIMUM_IMPACT_SPEED,
                Math.max(0f, expectedGravityClosing) + GRAVITY_ALLOWANCE);
        return closingSpeed > threshold;
    }
}
