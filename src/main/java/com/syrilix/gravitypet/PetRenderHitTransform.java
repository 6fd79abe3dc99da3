/*
 * Holds the inverse of an affine transform whose six values are laid out row by row, with
 * linear[2] and linear[5] as the translation. set() must run before x() or y(); x() and y()
 * subtract the translation and then apply the inverted 2x2 part. For example, a uniform scale of 2
 * has determinant 4 and inverse entries of 0.5.
 */
package com.syrilix.gravitypet;

/** Inverse of a 2D affine transform, mapping rendered points back to vector space. */
final class PetRenderHitTransform {
    boolean valid;
    private float inverseXx, inverseXy;
    private float inverseYx, inverseYy;
    private float tx, ty;

    void set(float[] linear) {
        float determinant = (linear[0] * linear[4]) - (linear[1] * linear[3]);
        // Near-singular matrices mark the transform invalid and leave the previous inverse values
        // untouched.
        valid = Math.abs(determinant) > 1.0e-5f;
        if (!valid) return;
        inverseXx = linear[4] / determinant;
        inverseXy = -linear[1] / determinant;
        inverseYx = -linear[3] / determinant;
        inverseYy = linear[0] / determinant;
        tx = linear[2];
        ty = linear[5];
    }

    float x(float vectorX, float vectorY) {
        return (inverseXx * (vectorX - tx)) + (inverseXy * (vectorY - ty));
    }

    float y(float vectorX, float vectorY) {
        return (inverseYx * (vectorX - tx)) + (inverseYy * (vectorY - ty));
    }

    /** Whether a point lies inside the rounded-square vector outline within [-1, 1]. */
    static boolean insideVector(float x, float y) {
        float outer = 0.9814815f;
        float cornerRadius = 32f / 72f;
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        if (ax > outer || ay > outer) return false;
        // Distance past the straight edges; a point counts as inside while that distance lies
        // within the corner radius.
        float dx = Math.max(0f, ax - (outer - cornerRadius));
        float dy = Math.max(0f, ay - (outer - cornerRadius));
        return dx * dx + dy * dy <= cornerRadius * cornerRadius;
    }
}
