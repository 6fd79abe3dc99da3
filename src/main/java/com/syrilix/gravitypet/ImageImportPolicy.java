/*
 * Checks image sizes against fixed limits, then computes a power-of-two decode sample size and a
 * final size whose longer edge is at most 600 px.
 */
package com.syrilix.gravitypet;

final class ImageImportPolicy {
    static final int MAX_SOURCE_EDGE = 50_000;         // px
    static final long MAX_SOURCE_PIXELS = 200_000_000L; // 200 MP
    static final int  TARGET_MAX_EDGE = 600;           // px

    private ImageImportPolicy() {}

    static void validateDimensions(int w, int h) {
        // Zero or negative sizes are rejected, and the area is computed as a long so that a 50000
        // by 50000 product does not overflow int.
        if (w <= 0 || h <= 0) throw new IllegalArgumentException("图片尺寸无效");
        if (w > MAX_SOURCE_EDGE || h > MAX_SOURCE_EDGE
                || (long) w * h > MAX_SOURCE_PIXELS) {
            throw new IllegalArgumentException("图片尺寸过大");
        }
    }

    static int[] targetDimensions(int sourceWidth, int sourceHeight) {
        validateDimensions(sourceWidth, sourceHeight);
        // The scale is capped at 1, so small images keep their size; 1200x800 scales by 0.5 to
        // 600x400, and max(1, …) keeps thin images at least one pixel wide.
        float scale = Math.min(1f,
                (float) TARGET_MAX_EDGE / Math.max(sourceWidth, sourceHeight));
        return new int[] {
                Math.max(1, Math.round(sourceWidth * scale)),
                Math.max(1, Math.round(sourceHeight * scale))
        };
    }

    static int sampleSize(int sourceWidth, int sourceHeight) {
        validateDimensions(sourceWidth, sourceHeight);
        int inSampleSize = 1;
        // Largest power of two that keeps both edges at or above the target edge.
        while (sourceWidth / (inSampleSize * 2) >= TARGET_MAX_EDGE
                || sourceHeight / (inSampleSize * 2) >= TARGET_MAX_EDGE) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
