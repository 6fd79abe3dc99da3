/*
 * Provides a fixed physics step of at least 1/60 s, a clamped interpolation fraction, and a render
 * offset that eases from the previous position toward the current one.
 */
package com.syrilix.gravitypet;

/** Fixed-step physics timing and render interpolation helpers. */
final class WorldRenderPolicy {
    static float physicsStep(float averageDisplayStep) {
        return Math.max(1f / 60f, averageDisplayStep);
    }

    static float alpha(float accumulatedSeconds, float physicsStepSeconds) {
        return Math.max(0f, Math.min(1f, accumulatedSeconds / physicsStepSeconds));
    }

    static float offset(float previousCoordinate, float currentCoordinate,
                        float alpha, float radius) {
        // Example: previous 10, current 20 and alpha 0.25 give -7.5; a jump beyond four radii
        // snaps with no offset.
        return Math.abs(currentCoordinate - previousCoordinate) > radius * 4f
                ? 0f : (previousCoordinate - currentCoordinate) * (1f - alpha);
    }
}
