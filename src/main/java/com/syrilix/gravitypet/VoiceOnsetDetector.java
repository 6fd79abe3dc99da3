/*
 * Flags voice onset from per-frame RMS. Frames must stay above max(160, 2.2 times an adaptive
 * noise floor) for 60 ms in a row, e.g. three 20 ms frames against the initial threshold of 176.
 */
package com.syrilix.gravitypet;

final class VoiceOnsetDetector {
    private static final double MIN_RMS = 160.0;
    private static final double NOISE_RATIO = 2.2;
    private static final int CONFIRM_MS = 60;
    private double noiseFloor = 80.0;
    private double candidateMillis;

    /** Emits only after a realistic noise floor is exceeded for a short attack window. */
    boolean accept(double rms, double frameMillis) {
        double threshold = threshold();
        if (rms >= threshold) {
            candidateMillis += frameMillis;
            return candidateMillis >= CONFIRM_MS;
        }
        candidateMillis = 0.0;
        // Only quiet frames, up to 1.35 times the floor, pull it 6% toward their level, so louder
        // frames leave it untouched.
        if (rms <= noiseFloor * 1.35) noiseFloor = noiseFloor * .94 + rms * .06;
        return false;
    }

    double threshold() { return Math.max(MIN_RMS, noiseFloor * NOISE_RATIO); }
    double noiseFloor() { return noiseFloor; }
}
