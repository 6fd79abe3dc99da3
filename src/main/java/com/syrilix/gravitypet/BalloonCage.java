/*
 * Builds the ring of rest coordinates in the unit square that a BalloonBody scales by 2·radius,
 * either evenly on a circle or refined from a skin outline, together with their average as the fan
 * center. Both factories produce counterclockwise order, which the body's validity checks require.
 */
package com.syrilix.gravitypet;

final class BalloonCage {
    final double[] u;
    final double[] v;
    final double centerU;
    final double centerV;

    private BalloonCage(double[] u, double[] v) {
        this.u = u;
        this.v = v;
        double totalU = 0.0;
        double totalV = 0.0;
        for (int i = 0; i < u.length; i++) {
            totalU += u[i];
            totalV += v[i];
        }
        centerU = totalU / u.length;
        centerV = totalV / v.length;
    }

    static BalloonCage circle(int count) {
        if (count < 8 || count > 32) throw new IllegalArgumentException("Invalid cage count");
        double[] u = new double[count];
        double[] v = new double[count];
        for (int i = 0; i < count; i++) {
            // Increasing angles give counterclockwise order; with count 8, i = 2 lands at (0.5,
            // 1.0).
            double angle = 2.0 * Math.PI * i / count;
            u[i] = 0.5 + 0.5 * Math.cos(angle);
            v[i] = 0.5 + 0.5 * Math.sin(angle);
        }
        return new BalloonCage(u, v);
    }

    static BalloonCage fromSkin(SkinCollisionGeometry geometry, int count) {
        int source = geometry.verticesX.length;
        if (count < 8 || count > 32 || source < 3 || source > count) {
            throw new IllegalArgumentException("Invalid skin cage");
        }
        double[] u = new double[count];
        double[] v = new double[count];
        for (int i = 0; i < source; i++) {
            // Maps outline coordinates from -1..1 to 0..1.
            u[i] = 0.5 * (geometry.verticesX[i] + 1.0);
            v[i] = 0.5 * (geometry.verticesY[i] + 1.0);
        }
        int current = source;
        // Splits the longest edge, including the closing edge, at its midpoint until count points
        // exist, with the first edge winning any tie.
        while (current < count) {
            int insertAfter = 0;
            double longest  = -1.0;
            for (int i = 0; i < current; i++) {
                int next = (i + 1) % current;
                double du = u[i] - u[next];
                double dv = v[i] - v[next];
                double squared = du * du + dv * dv;
                if (squared > longest ) {
                    longest  = squared;
                    insertAfter = i;
                }
            }
            int next = (insertAfter+ 1) % current;
            double newU = 0.5 * (u[insertAfter] + u[next]);
            double newV = 0.5 * (v[insertAfter] + v[next]);
            // Shifts the entries after insertAfter up by one; when the closing edge is split,
            // nothing moves and the midpoint is appended.
            System.arraycopy(u, insertAfter + 1, u, insertAfter + 2, current - insertAfter - 1);
            System.arraycopy(v, insertAfter + 1, v, insertAfter + 2, current - insertAfter - 1);
            u[insertAfter + 1] = newU;
            v[insertAfter + 1] = newV;
            current++;
        }
        double signedArea = 0.0;
        for (int i = 0; i < count; i++) {
            int next = (i+ 1) % count;
            signedArea += u[i] * v[next] - v[i] * u[next];
        }
        // Reversing the order flips the winding to positive without changing the outline.
        if (signedArea < 0.0) {
            for (int i = 0; i < count / 2; i++) {
                int opposite = count - 1 - i;
                double value = u[i];
                u[i] = u[opposite];
                u[opposite] = value;
                value = v[i];
                v[i] = v[opposite];
                v[opposite] = value;
            }
        }
        // Rejects outlines that are collinear or non-finite.
        if (!Double.isFinite(signedArea) || Math.abs(signedArea) < 1e-8) {
            throw new IllegalArgumentException("Degenerate skin cage");
        }
        return new BalloonCage(u, v);
    }
}
