/*
 * Places the pieces of a split one after another. For each piece it tries 48 random points around
 * the origin, clamped inside the area by that piece's radius, and keeps the point farthest from
 * the pieces already placed. It then gives the piece an outward velocity, spin, start delay and
 * duration, all drawn from the supplied Random.
 */
package com.syrilix.gravitypet;

import java.util.Arrays;
import java.util.Random;

/** 为分裂碎片求分散、尽量不重叠的初始位置与速度。 */
final class SplitScatter {
    static final class Piece {
        final float x, y, vx, vy, spin; final int delay, duration;
        Piece(float x,float y,float vx,float vy,float spin,int delay,int duration){
            this.x=x;this.y=y;this.vx=vx;this.vy=vy;this.spin=spin;this.delay=delay;this.duration=duration;}
    }

    /**
     * Every piece gets the same margin, inset.
     */
    static Piece[] create(Random random, int pieces, float width, float height, float originX,
                          float originY, float inset, float density) {
        float[] margins = new float[pieces];
        Arrays.fill(margins, inset);
        return create(random, margins, width, height, originX, originY, density);
    }

    static Piece[] create(Random random, float[] collisionRadii, float width, float height,
                          float originX, float originY, float density) {
        int pieces = collisionRadii.length; Piece[] out = new Piece[pieces];
        float maxDistance = Math.min(width, height) * 0.85f;
        for (int i = 0; i < pieces; i++) {
            float margin = collisionRadii[i];
            // Clamping the minimum to half the size collapses the range to the centre when the
            // margin is too big, e.g. width 100 and margin 60 give minX = maxX = 50.
            float minX = Math.min(margin, width * 0.5f), maxX = Math.max(minX, width - margin);
            float minY = Math.min(margin, height * 0.5f), maxY = Math.max(minY, height - margin);
            // The first piece has no neighbours, so its clearance stays MAX_VALUE and its first
            // sample wins.
            float bestX = originX, bestY = originY, bestClearance = -Float.MAX_VALUE;
            for (int sample = 0; sample < 48; sample++) {
                double theta = random.nextDouble() * Math.PI * 2;
                // The distance runs from 15% to 100% of maxDistance; the square root biases
                // samples outward.
                float distance = (0.15f + (float) Math.sqrt(random.nextFloat()) * 0.85f) * maxDistance;
                float x = Math.max(minX, Math.min(maxX, originX + (float) Math.cos(theta) * distance));
                float y = Math.max(minY, Math.min(maxY, originY + (float) Math.sin(theta) * distance));
                float clearance = Float.MAX_VALUE;
                // Clearance is the gap between the edges of two pieces: centre distance minus both
                // radii.
                for (int j = 0; j < i; j++) {
                    clearance = Math.min(clearance, (float) Math.hypot(x - out[j].x, y - out[j].y)
                            - margin - collisionRadii[j]);
                }
                if (clearance > bestClearance) { bestClearance = clearance; bestX = x; bestY = y; }
            }
            // The heading points from the origin to the chosen spot, jittered by ±0.3 rad; if the
            // spot equals the origin, atan2 gives 0.
            double theta = Math.atan2(bestY - originY, bestX - originX)
                    + (random.nextFloat() - 0.5f) * 0.6f;
            // Speed is 70–190 times density, spin ±3, delay 0–149 and duration 550–799.
            float speed = (70 + random.nextFloat() * 120) * density;
            out[i] = new Piece(bestX, bestY, (float) Math.cos(theta) * speed,
                (float) Math.sin(theta) * speed,
                (random.nextFloat() - 0.5f) * 6f, random.nextInt(150), 550 + random.nextInt(250));
        } return out;
    }
}
