/*
 * Holds pet behaviour tuning as a list of keys with parallel default, minimum and maximum arrays
 * that share positions, plus a key lookup, a bounding helper and a rule for choosing which screen
 * edge to dock to.
 */
package com.syrilix.gravitypet;

final class PetBehaviorSettings {
    static final String[] KEYS = {
            "wander", "edgeDock", "dockDistance", "dockMaxSpeed", "walkSpeed",
            "wanderPause", "walkDuration", "dozeDelay", "dockHidden", "dockTilt",
            "smoothing", "peekSeconds", "swing", "speechAmplitude", "stepBounce",
            "speechPeriod", "napSquash", "startupMotion", "startupShadow", "blinkInterval",
            "lookAround", "leanWeight", "faceScale", "faceOffset", "inertiaStiffness",
            "inertiaDamping", "inertiaLean", "vectorSpeechPeriod", "vectorSpeechScale",
            "vectorStridePeriod", "vectorWalkSquash"};
    static final int[] DEFAULTS = {
            1, 1, 48, 1200, 40,
            12, 4, 30, 35, 12,
            80, 3, 10, 6, 4,
            260, 6, 900, 40, 4,
            6, 10, 85, 10, 12,
            35, 8, 220, 8,
            420, 6};
    private static final int[] MIN = {
            0, 0, 0, 0, 0,
            1, 1, 1, 0, 0,
            1, 1, 0, 0, 0,
            60, 0, 1, 0, 1,
            1, 0, 50, -40, 1,
            0, 0, 60, 0,
            60, 0};
    private static final int[] MAX = {
            1, 1, 300, 6000, 200,
            120, 30, 600, 80, 45,
            500, 30, 45, 30, 20,
            2000, 30, 5000, 100, 30,
            60, 100, 150, 40, 40,
            100, 30, 2000, 20,
            2000, 28};

    private PetBehaviorSettings() {}

    /**
     * The index must be valid. For faceOffset, which is bounded to -40..40, a value of 55 becomes
     * 40.
     */
    static int clamp(int index, int value) {
        return Math.max(MIN[index], Math.min(MAX[index], value));
    }

    /**
     * A linear search that returns -1 for an unknown key; clamp cannot accept that index.
     */
    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return i;
        }
        return -1;
    }

    /**
     * Returns 0 when the release is faster than the limit or no gap is within distance, otherwise
     * -1 for left and 1 for right, with ties going left. Gaps of 30 and 20 at distance 48 give 1.
     */
    static int dockSide(float leftGapPx, float rightGapPx, float releaseSpeedDpS, int distance, int speed) {
        if (releaseSpeedDpS > speed) return 0;
        boolean left = leftGapPx <= distance;
        boolean right = rightGapPx <= distance;
        if (left && right) return leftGapPx <= rightGapPx ? -1 : 1;
        return left ? -1 : right ? 1 : 0;
    }
}
