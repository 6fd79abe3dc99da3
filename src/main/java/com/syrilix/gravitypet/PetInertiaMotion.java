package com.syrilix.gravitypet;

/** A damped spring that leans and flattens the vector pet as it moves sideways. */
final class PetInertiaMotion {
    float squash;
    float lean;
    private float leanVelocity;
    private float lastX;

    boolean update(float x, float radius, float dt, int stiffness, float damping, int maxLean, boolean active) {
        float speed = dt > 0f ? (x - lastX) / Math.max(radius, 1f) / dt : 0f;
        lastX = x;
        if (dt <= 0f) return false;
        float target = active ? Math.max(-1f, Math.min(1f, speed * 0.25f)) * maxLean : 0f;
        float previousLean = lean;
        float previousSquash = squash;
        float k = (float) stiffness * stiffness;
        leanVelocity = (leanVelocity + dt * k * (target - lean))
                / (1f + dt * 2f * damping * stiffness + dt * dt * k);
        lean += leanVelocity * dt;
        if (target == 0f && Math.abs(lean) < 0.01f && Math.abs(leanVelocity) < 0.01f) {
            lean = 0f;
            leanVelocity = 0f;
        }
        squash = maxLean > 0 ? Math.min(1f, Math.abs(lean) / maxLean) * 0.08f : 0f;
        return Math.abs(lean - previousLean) > 0.001f || Math.abs(squash - previousSquash) > 0.0001f;
    }

    void reset(float x) {
        lastX = x;
        lean = 0f;
        leanVelocity = 0f;
        squash = 0f;
    }

    /** Speech pulse: a sine with a quicker opening, -1..1 over 2π. */
    static float speech(float phase) {
        return (float) ((Math.sin(phase) + 0.25 * Math.sin(2.0 * phase)) / 1.1);
    }

    /** Stride: squashed on each footfall (twice per 2π), stretched between, -1..1. */
    static float walk(float phase) {
        return (float) Math.cos(2.0 * phase);
    }
}
