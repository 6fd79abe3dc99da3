/*
 * Keeps one contact pair's accumulated normal and friction impulses from substep to substep. begin
 * runs first each substep: it warm-starts or clears the impulses and records dt, normal, anchors
 * and inverse masses. The solve methods then clamp the accumulated impulse and return only the
 * change to apply. elasticCompression reads back the spring state that solveSoftNormal leaves.
 */
package com.syrilix.gravitypet;

/** Cached normal and friction impulses for one contact manifold. */
final class ContactImpulse {
    static final float CONTACT_SLOP = 1.2f;
    static final float CONTACT_HERTZ = 12f;

    /**
     * -10 marks a reset entry; begin warm-starts only when step is the previous substep.
     */
    long step = -10L;
    float nx, ny;
    float ax, ay, bx, by;
    float inverseA, inverseB;
    float dt;
    float normal, tangent;
    float targetSpeed;
    float omegaSquared;
    float effectiveInverseMass;
    float softPenetration;
    float penetration;

    /**
     * Spring at 12 Hz. With dt = 1/240: a ≈ 0.314, b ≈ 3.314, c ≈ 1.04, impulseCoefficient ≈ 0.49
     * and massCoefficient ≈ 0.51. Penetration 1 unit past the slop pushes at about 22.8, capped by
     * maximumBiasSpeed.
     */
    float solveSoftNormal(float relativeNormal, float effectiveInverseMass,
            float maximumBiasSpeed) {
        this.effectiveInverseMass = Math.max(1e-6f, effectiveInverseMass);
        float omega = 2f * (float)Math.PI * CONTACT_HERTZ;
        omegaSquared = omega * omega;
        float a = dt * omega, b = a + 3f, c = dt * omega * b;
        float impulseCoefficient = 1f / (1f + c);
        float massCoefficient = c * impulseCoefficient;
        float separationBias = omega / b
                * Math.max(0f, softPenetration - CONTACT_SLOP);
        float pushSpeed = Math.min(maximumBiasSpeed, separationBias);
        float old = normal;
        normal = Math.max(0f, normal
                + (targetSpeed + pushSpeed - relativeNormal) * massCoefficient
                / this.effectiveInverseMass
                - normal * impulseCoefficient);
        return normal - old;
    }

    /** Spring compression implied by the accumulated normal impulse, capped at the given maximum. */
    float elasticCompression(float maximumCompression) {
        // The negated test also returns 0 for a NaN dt, or before any soft solve has set
        // omegaSquared.
        if (!(omegaSquared > 0f && dt > 0f)) return 0f;
        return Math.min(maximumCompression,
                normal * effectiveInverseMass / (dt * omegaSquared));
    }

    static float quietImpactThreshold(float baseThreshold, float gravity, float dt) {
        return Math.max(baseThreshold, Math.abs(gravity) * Math.max(0f, dt) * 2f);
    }

    boolean begin(long subStep, float nx, float ny, float ax, float ay, float bx, float by,
            float inverseA, float inverseB, float currentDt, float maximumDrift) {
        // For unit normals, dot > .98 tolerates about 11.5 degrees of rotation between substeps.
        boolean warm = step == subStep - 1L && this.nx * nx + this.ny * ny > .98f
                && this.inverseA == inverseA && this.inverseB == inverseB
                && Math.abs(this.ax - ax) + Math.abs(this.ay - ay)
                + Math.abs(this.bx - bx) + Math.abs(this.by - by) < maximumDrift;
        // Reads the previous dt before it is replaced: equal steps keep 85%, and a doubled step
        // caps at .85 × 1.2 = 1.02.
        float scale = warm && dt > 0f ? .85f * Math.min(1.2f,
                currentDt / dt) : 0f;
        normal *= scale;
        tangent *= scale;
        step = subStep;
        this.nx = nx; this.ny = ny;
        this.ax = ax; this.ay = ay;
        this.bx = bx; this.by = by;
        this.inverseA = inverseA; this.inverseB = inverseB;
        dt = currentDt;
        targetSpeed = 0f;
        return warm;
    }

    float solveNormal(float relativeNormal, float effectiveInverseMass) {
        float old = normal;
        normal = Math.max(0f, normal + (targetSpeed - relativeNormal)
                / Math.max(1e-6f, effectiveInverseMass));
        return normal - old;
    }

    float solveTangent(float relativeTangent, float effectiveInverseMass,
            float friction) {
        float old = tangent;
        // Friction stays within ±normal × friction, so a zero normal forces a zero tangent.
        float limit = normal * friction;
        tangent = Math.max(-limit, Math.min(limit, tangent
                - relativeTangent / Math.max(1e-6f, effectiveInverseMass)));
        return tangent - old;
    }
}
