/*
 * Smooths a stress tensor built from contact directions and eases a unit normal toward the
 * tensor's principal axis. Frame sums persist until begin clears them, so each round should run
 * begin, then add per contact, then step. The smoothed xx, xy and yy, the normal and load carry
 * over between steps.
 */
package com.syrilix.gravitypet;

/** Smoothed contact stress tensor; the normal turns toward its principal direction. */
final class PressureTensor {
    float xx, xy, yy;
    float frameXX, frameXY, frameYY;
    float normalX = 0f, normalY = 1f;
    float load;

    void begin() { frameXX = 0f; frameXY = 0f; frameYY = 0f; }

    void add(float depth, float dx, float dy) {
        float length = (float) Math.hypot(dx, dy);
        if (length < 0.001f || depth <= 0f) return;
        // Only the direction is kept, so depth alone sets the weight. For dx=3, dy=4, depth=2 the
        // unit vector is (0.6, 0.8), adding 0.72, 0.96 and 1.28.
        dx /= length; dy /= length;
        float weight = Math.min(16f, depth);
        frameXX += weight * dx * dx;
        frameXY += weight * dx * dy;
        frameYY += weight * dy * dy;
    }

    void step(float dt) {
        // Exponential smoothing with a 0.18 s time constant; dt=0.018 gives alpha≈0.095, and a
        // negative dt gives 0, which freezes the tensor.
        float alpha = 1f - (float) Math.exp(-Math.max(0f, dt) / 0.18f);
        xx += (frameXX - xx) * alpha;
        xy += (frameXY - xy) * alpha;
        yy += (frameYY - yy) * alpha;
        // The deviator is the gap between the two eigenvalues, and the trace is their sum.
        float deviator = (float) Math.hypot(xx - yy, 2f * xy);
        float trace = xx + yy;
        // Ratios up to 0.08 give 0 and 0.40 or more give 1; xx=2, yy=0, xy=0 gives ratio 1,
        // anisotropy 1 and load 1.
        float anisotropy = Math.max(0f, Math.min(1f, (deviator / Math.max(0.001f, trace) - 0.08f) / 0.32f));
        load = Math.min(8f, deviator * 0.5f * anisotropy);
        if (anisotropy > 0.01f) {
            float target = 0.5f * (float) Math.atan2(2f * xy, xx - yy);
            float current = (float) Math.atan2(normalY, normalX);
            // Axes carry no sign, so the angle error is wrapped into ±π/2 before it is scaled by
            // alpha and capped at 1.5 rad/s.
            float delta = 0.5f * (float) Math.atan2(Math.sin(2f * (target - current)), Math.cos(2f * (target - current)));
            delta = Math.max(-dt * 1.5f, Math.min(dt * 1.5f, delta * alpha));
            normalX = (float) Math.cos(current + delta);
            normalY = (float) Math.sin(current + delta);
        }
    }
}
