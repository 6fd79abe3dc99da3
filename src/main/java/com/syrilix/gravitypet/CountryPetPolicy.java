/*
 * Holds the rules and gesture detectors for country skins: size choice, which pair merges into EU,
 * and a closing-speed helper for collisions. ShakeDetector reads three-axis motion samples,
 * DragShakeDetector reads drag positions, and SplitGate decides when a shake or collision may
 * split a pet. Each detector keeps its own timing state and will not fire again within 2500 ms of
 * its last trigger.
 */
package com.syrilix.gravitypet;

final class CountryPetPolicy {
    static final int GERMANY = 18;
    static final int FRANCE = 2;
    static final int LEGACY_FRANCE = 3;
    static final int EU = 19;
    static final int USSR = 20;
    static final int FIRST_CHILD = 21;
    static final int LAST_CHILD = 35;
    static final int MIN_NORMAL_DIAMETER_DP = 24;
    static final int MAX_NORMAL_DIAMETER_DP = 124;
    static final float SOVIET_DIAMETER_DP = MAX_NORMAL_DIAMETER_DP;
    /**
     * Maps the legacy France id 3 onto 2, so every comparison treats both ids alike.
     */
    static int canonicalSkin(int skin) {
        return skin == LEGACY_FRANCE ? FRANCE : skin;
    }

    static boolean isSplitChild(int skin) {
        return skin >= FIRST_CHILD && skin <= LAST_CHILD;
    }

    /**
     * USSR is always sized at the maximum normal diameter of 124 dp, and every other skin keeps
     * the base diameter.
     */
    static float diameter(int baseDiameter, int skin) {
        return skin == USSR ? SOVIET_DIAMETER_DP : baseDiameter;
    }

    /**
     * Child 21 gets 42 dp, child 22 gets 34 dp, and any other split child gets 24 dp.
     */
    static float splitDiameter(int skin) {
        return skin == FIRST_CHILD ? 42f
                : skin == 22 ? 34f
                : 24f;
    }

    /**
     * The fixed child sizes apply only to a newly born child in the range 21 to 35; otherwise the
     * normal rule applies.
     */
    static float diameter(int baseDiameter, int skin, boolean birthChild) {
        return birthChild && isSplitChild(skin) ? splitDiameter(skin)
                : diameter(baseDiameter, skin);
    }

    /**
     * Order does not matter, and either French id paired with Germany forms EU.
     */
    static boolean formsEu(int first, int second) {
        first = canonicalSkin(first);
        second = canonicalSkin(second);
        return first == FRANCE && second == GERMANY
                || first == GERMANY && second == FRANCE;
    }

    /**
     * Projects the relative velocity onto the offset direction. For example, offset (3,4) with
     * relative velocity (6,8) gives (18+32)/5 = 10. A separating result is clamped to 0, and a
     * near-zero distance returns 0 instead of dividing.
     */
    static double closingSpeed(double offsetX, double offsetY, double relativeX, double relativeY) {
        double distance = Math.hypot(offsetX, offsetY);
        return distance < 1e-6 ? 0 : Math.max(0,
                (offsetX * relativeX + offsetY * relativeY) / distance);
    }

    static final class ShakeDetector {
        private float previousX;
        private float previousY;
        private float previousZ;
        private long start;
        private long lastTrigger = -2500;
        private long lastPeak = -100;
        private int peaks;

        /**
         * Fires on the fourth accepted peak. A peak must have magnitude of at least 18 and come at
         * least 80 ms after the last one. The streak restarts if more than 1200 ms have passed
         * since it began or more than 450 ms since its last peak.
         */
        boolean sample(long now, float x, float y, float z) {
            double linear = Math.sqrt(x * x + y * y + z * z);
            if  (now - lastTrigger < 2500 || linear < 18
                    || now - lastPeak < 80) return false;
            if  (now - start > 1200 || now - lastPeak > 450) peaks = 0;
            double previous = Math.sqrt(previousX * previousX
                    + previousY * previousY + previousZ * previousZ);
            // Each further peak must point roughly opposite to the previous one.
            boolean reversed = previous > 0
                    && previousX * x + previousY * y + previousZ * z
                    < -.45 * linear * previous;
            // A mid-streak peak that is not reversed is dropped without being stored, so the next
            // peak is still compared with the last accepted one.
            if  (peaks > 0 && !reversed) return false;
            if  (peaks == 0) start = now;
            lastPeak = now;
            previousX = x;
            previousY = y;
            previousZ = z;
            if  (++peaks < 4) return false;
            peaks = 0;
            lastTrigger = now;
            return true;
        }
    }

    static final class DragShakeDetector {
        private float anchorX;
        private float anchorY;
        private long start;
        private long anchorTime;
        private long lastTrigger = -2500;
        private int direction;
        private int turns;

        void reset(long now, float x, float y) {
            anchorX = x;
            anchorY = y;
            start = now;
            anchorTime = now;
            direction = 0;
            turns = 0;
        }

        /**
         * Movement under 40 px leaves the anchor in place, so small moves add up until a segment
         * forms. Each segment is classed by its dominant axis, ±1 for horizontal and ±2 for
         * vertical. A segment is fast at 850 px/s or more; for example, 60 px in 50 ms is 1200.
         */
        boolean sample(long now, float x, float y) {
            float deltaX = x - anchorX;
            float deltaY = y - anchorY;
            double distance = Math.hypot(deltaX, deltaY);
            if  (distance < 40) return false;
            int next = Math.abs(deltaX) > Math.abs(deltaY)
                    ? (deltaX > 0 ? 1 : -1) : (deltaY > 0 ? 2 : -2);
            double peakSpeed = distance * 1000 / Math.max(1, now - anchorTime);
            boolean fastSegment = peakSpeed >= 850;
            // The anchor moves even during the cooldown, so the first segment afterwards starts
            // from the latest point.
            anchorX = x;
            anchorY = y;
            anchorTime = now;
            if  (now - lastTrigger < 2500) return false;
            // A slow segment, or a streak older than 1100 ms, restarts the count. Only a fast
            // segment opposite to the previous direction adds a turn, and four turns fire.
            if  (now - start > 1100 || !fastSegment) {
                turns = 0;
                start = now;
                direction = 0;
            }
            if  (fastSegment && next == -direction) turns++;
            direction = next;
            if  (turns < 4) return false;
            lastTrigger = now;
            reset(now, x, y);
            return true;
        }
    }

    static final class SplitGate {
        private long readyAt;
        private long lastTrigger = -2500;
        private long impactAt = -1000;
        private long contactKey;
        private long lastSample = -1;
        private int strainedSamples;
        /**
         * A newborn pet refuses both split triggers for 800 ms.
         */
        void born(long now) {
            readyAt = now + 800;
        }

        boolean shake(long now) {
            if  (now < readyAt || now - lastTrigger < 2500) return false;
            lastTrigger = now;
            return true;
        }

        boolean collision(long now, double speed, double separationSpeed, boolean overlapping) {
            // Overlapping maps to contact key 1. Not overlapping maps to key 0, which clears the
            // pending impact.
            return collision(now, speed, separationSpeed, overlapping ? 1 : 0);
        }

        // Triggers after a fast impact followed by strain on at least two separate samples of the same contact.
        boolean collision(long now, double speed, double separationSpeed, long key) {
            if  (now < readyAt || now - lastTrigger < 2500) return false;
            // A different contact, or no contact, discards any pending impact and strain count.
            if  (key == 0 || key != contactKey) {
                impactAt = -1000;
                strainedSamples = 0;
                lastSample = -1;
                contactKey = key;
            }
            // An impact stays usable for 160 ms; after that, a fresh hit at speed 1000 or more is
            // needed.
            if  (now - impactAt > 160) {
                impactAt = -1000;
                strainedSamples = 0;
            }
            if  (key == 0) return false;
            if  (impactAt < 0 && speed >= 1000) impactAt = now;
            if  (impactAt < 0) return false;
            // Separation below 0.28 resets the strain count, and each timestamp counts once. For
            // example, an impact at t=0 with separation 0.3 counts 1, and t=16 with 0.3 reaches 2
            // and fires.
            if  (separationSpeed < 0.28) { strainedSamples = 0; return false; }
            if  (now != lastSample) { strainedSamples++; lastSample = now; }
            if  (strainedSamples < 2) return false;
            lastTrigger = now;
            impactAt = -1000;
            strainedSamples = 0;
            return true;
        }
    }
}
