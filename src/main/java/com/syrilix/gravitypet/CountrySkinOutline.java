/*
 * Blackens the rim of an ARGB sprite in place. It computes each pixel's approximate distance to
 * the nearest mostly transparent pixel, then clears the RGB of every pixel within a limit while
 * keeping its alpha. The limit is 7.5% of the width of the opaque region. The pixel array must
 * hold width × height entries in row-major order.
 */
package com.syrilix.gravitypet;

final class CountrySkinOutline {
    // Two-pass distance transform from transparent pixels; opaque pixels near the edge are turned black.
    static void thicken(int[] pixels, int width, int height) {
        float[] distance = new float[pixels.length];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int index = y * width + x;
            // Alpha below 32 marks a transparent seed at distance 0, and every other pixel starts
            // effectively infinite. Orthogonal steps cost 1 and diagonal steps cost √2.
            float best = pixels[index] >>> 24 < 32 ? 0 : 10000;
            if (x > 0) best = Math.min(best, distance[index - 1] + 1);
            if (y > 0) best = Math.min(best, distance[index - width] + 1);
            if (x > 0 && y > 0) best = Math.min(best, distance[index - width - 1] + 1.4142f);
            if (x + 1 < width && y > 0) best = Math.min(best, distance[index - width + 1] + 1.4142f);
            distance[index] = best;
        }
        int minX = width;
        int maxX = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            if (pixels[y * width + x] >>> 24 >= 32) {
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            }
        // For example, an opaque span from x=10 to x=89 is 80 px, giving a limit of 6. With no
        // opaque pixels the span clamps to 0.
        float outerLimit = Math.max(0, maxX - minX + 1) * .075f;
        for (int y = height - 1; y >= 0; y--) for (int x = width - 1; x >= 0; x--) {
            int index = y * width + x;
            float best = distance[index];
            if (x + 1 < width) best = Math.min(best, distance[index + 1] + 1);
            if (y + 1 < height) best = Math.min(best, distance[index + width] + 1);
            if (x + 1 < width && y + 1 < height)
                best = Math.min(best, distance[index + width + 1] + 1.4142f);
            if (x > 0 && y + 1 < height)
                best = Math.min(best, distance[index + width - 1] + 1.4142f);
            distance[index] = best;
            // Clearing happens during the backward pass, once each distance is final. Because
            // transparent pixels have distance 0, their RGB is cleared too.
            if (best <= outerLimit) pixels[index] &= ~0x00ffffff;
        }
    }
}
