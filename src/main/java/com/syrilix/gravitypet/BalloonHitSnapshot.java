/*
 * Freezes a body's positions, rest coordinates and both centers so that points can be hit-tested
 * against that moment while the body keeps simulating. capture fills it, and clear empties it so
 * that hit returns false; the fixed 32-slot buffers match the body's largest vertex count.
 */
package com.syrilix.gravitypet;

final class BalloonHitSnapshot {
    private final double[] x = new double[32];
    private final double[] y = new double[32];
    private final double[] u = new double[32];
    private final double[] v = new double[32];
    private int count;
    private double cx;
    private double cy;
    private double cu;
    private double cv;

    void clear() {
        count = 0;
    }

    void capture(BalloonBody body) {
        count = body.count;
        cx = body.centerX();
        cy = body.centerY();
        cu = body.restCenterU;
        cv = body.restCenterV;
        System.arraycopy(body.x, 0, x, 0, count);
        System.arraycopy(body.y, 0, y, 0, count);
        System.arraycopy(body.restU, 0, u, 0, count);
        System.arraycopy(body.restV, 0, v, 0, count);
    }

    /**
     * Uses the same barycentric fan test as BalloonBody.hitUV on the frozen copy, writing rest
     * coordinates to output[0..1] and reporting only whether a triangle contained the point.
     */
    boolean hit(double px, double py, double[] output) {
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            double denominator = cross(cx, cy, x[i], y[i], x[next], y[next]);
            if (denominator <= 1e-7) continue;
            double beta = cross(px, py, x[i], y[i], x[next], y[next]) / denominator;
            double gamma = cross(cx, cy, px, py, x[next], y[next]) / denominator;
            double alpha = 1.0 - beta - gamma;
            if (!(Math.min(beta, Math.min(gamma, alpha)) >= -1e-8)) continue;
            output[0] = beta * cu + gamma * u[i] + alpha * u[next];
            output[1] = beta * cv + gamma * v[i] + alpha * v[next];
            return true;
        }
        return false;
    }

    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }
}
