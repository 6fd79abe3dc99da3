package com.syrilix.gravitypet;

/**
 * Vertical stretch for speech, scaled about the bottom centre of the hull.
 */
final class PetSpeechTransform {
    float scaleX = 1f;
    float scaleY = 1f;
    float offsetX;
    float offsetY;

    void set(float stretch, boolean preserveArea, float[] hullX, float[] hullY,
             float anchorX, float anchorY, float scale) {
        scaleY = 1f + stretch;
        // preserveArea keeps scaleX * scaleY = 1. For example, stretch 0.25 gives 1.25 and 0.8.
        scaleX = preserveArea ? 1f / scaleY : 1f;
        offsetX = 0f;
        offsetY = 0f;
        // Zero stretch leaves the identity with no offset and skips the hull scan.
        if (stretch == 0f) return;

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < hullX.length; index++) {
            minX = Math.min(minX, hullX[index]);
            maxX = Math.max(maxX, hullX[index]);
            bottom = Math.max(bottom, hullY[index]);
        }
        // Pivot on the bottom centre so that point stays in place.
        float bottomCenterX = ((minX + maxX) * 0.5f - anchorX) * scale;
        float bottomY = (bottom - anchorY) * scale;
        // An offset of (1 - s) * p maps the pivot p to itself, because s * p + (1 - s) * p = p.
        offsetX = (1f - scaleX) * bottomCenterX;
        offsetY = (1f - scaleY) * bottomY;
    }
}
