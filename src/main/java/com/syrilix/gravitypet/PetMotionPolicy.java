package com.syrilix.gravitypet;

/**
 * Stateless helpers for pet motion.
 */
final class PetMotionPolicy {
    private PetMotionPolicy() {
    }

    // Largest projection of the hull, relative to the anchor, onto the given
    // row of the matrix, scaled by the given factor.
    static float bottomSupport(float[] hullX, float[] hullY, float cx, float cy,
                               float scale, float inverseYX, float inverseYY) {
        // An empty hull returns negative infinity.
        float bottom = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < hullX.length; index++) {
            float dx = hullX[index] - cx;
            float dy = hullY[index] - cy;
            float supportedBottom = (inverseYX * dx + inverseYY * dy) * scale;
            bottom = Math.max(bottom, supportedBottom);
        }
        return bottom;
    }

    /**
     * Fraction of the remaining gap closed in one frame. For example, a 16 ms frame with a 160 ms
     * transition gives 1 - e^-0.1 ≈ 0.095. A negative frame time gives 0, and a transition of 0 or
     * less counts as 1 ms.
     */
    static float response(float frameSeconds, int transitionMillis) {
        float elapsedMillis = Math.max(0f, frameSeconds) * 1000f;
        return (float) (1.0 - Math.exp(
                -elapsedMillis / Math.max(1, transitionMillis)));
    }
}
