/*
 * Picks the largest power-of-two decode sample size that still leaves the longer side at least
 * targetSide.
 */
package com.syrilix.gravitypet;

final class BitmapDecodePolicy {

    static int sampleSize(int width, int height, int targetSide) {
        int sample = 1;
        int largestSide = Math.max(width, height);

        // For example, 4000×3000 with target 1000 gives sample 4, since 4000/8=500 fails. A
        // targetSide of 0 or less yields 1, and the result is capped at 1_048_576.
        while (targetSide > 0 && largestSide / (sample * 2) >= targetSide
                && sample < 1_048_576) {
            sample *= 2;
        }

        return sample;
    }
}
