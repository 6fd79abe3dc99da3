/*
 * Each step clamps dt to 0 to 0.05 s and sets the goal to strength times 0.025, capped at 0.18
 * (strength 4 gives 0.1). The target eases toward the goal, rising faster than it falls. The value
 * then follows the target through an exact critically damped spring of stiffness 18. When value
 * and velocity are both close enough, it snaps to rest.
 */
package com.syrilix.gravitypet;

/** A bounded, damped pressure response that eases toward its target. */
final class PressureDeformation {
    float value;
    float velocity;
    float target;

    void step(float frameSeconds, float strength) {
        float dt = Math.max(0f, Math.min(0.05f, frameSeconds));
        float goal = Math.min(0.18f, Math.max(0f, strength) * 0.025f);
        float targetEase = goal > target ? 0.12f : 0.22f;
        float targetBlend = 1f - (float) Math.exp(-dt / targetEase);
        if (Math.abs(goal - target) > 0.0004f) {
            target += (goal - target) * targetBlend;
        }

        float stiffness = 18f;
        float offset = value - target;
        float phasedVelocity = velocity + stiffness * offset;
        float responseDecay = (float) Math.exp(-stiffness * dt);
        // Closed-form solution for one step, which keeps the spring stable at any dt.
        value = target + (phasedVelocity * dt + offset) * responseDecay;
        velocity = (velocity - stiffness * phasedVelocity * dt) * responseDecay;
        if (Math.abs(value - target) < 0.0003f && Math.abs(velocity) < 0.002f) {
            value = target;
            velocity = 0f;
        }
        if (target < 0.0004f && goal == 0f && Math.abs(value) < 0.0005f) {
            value = 0f;
            velocity = 0f;
            target = 0f;
        }
    }
}
