/*
 * Performs a continuous collision test between a point and a segment that both move linearly over
 * one step. crosses first rejects the case by bounding box. It then solves the quadratic in t for
 * which the point lies on the segment's line, using a cancellation-resistant root formula. hit
 * accepts a root only if t is in (0, 1] and the point projects inside the segment at that time.
 */
package com.syrilix.gravitypet;

final class BalloonSweep {

    /**
     * Tests whether a point moving linearly from (beforeX, beforeY) to (afterX, afterY) meets,
     * at some time t in (0, 1], the segment whose endpoints move linearly from
     * (startAX, startAY) to (endAX, endAY) and from (startBX, startBY) to
     * (endBX, endBY). Collinearity of the point and the segment is a
     * quadratic in t; each root is then checked against the segment's extent.
     */
    static boolean crosses(double beforeX, double beforeY,
                           double afterX, double afterY,
                           double startAX, double startAY,
                           double endAX, double endAY,
                           double startBX, double startBY,
                           double endBX, double endBY) {
        // Linear motion stays inside the box spanned by its endpoints, so boxes that miss by more
        // than 1e-8 mean no contact is possible.
        if (Math.max(beforeX, afterX) < Math.min(Math.min(startAX, endAX),
                Math.min(startBX, endBX)) - 1e-8
                || Math.min(beforeX, afterX) > Math.max(Math.max(startAX, endAX),
                Math.max(startBX, endBX)) + 1e-8
                || Math.max(beforeY, afterY) < Math.min(Math.min(startAY, endAY),
                Math.min(startBY, endBY)) - 1e-8
                || Math.min(beforeY, afterY) > Math.max(Math.max(startAY, endAY),
                Math.max(startBY, endBY)) + 1e-8) {
            return false;
        }

        // Vectors are taken relative to endpoint A at t=0; the change terms give their growth by
        // t=1, so edge(t) = edge + edgeChange·t, and likewise for offset.
        double edgeX = startBX - startAX;
        double edgeY = startBY - startAY;
        double edgeChangeX = endBX - endAX - edgeX;
        double edgeChangeY = endBY - endAY - edgeY;
        double offsetX = beforeX - startAX;
        double offsetY = beforeY - startAY;
        double offsetChangeX = afterX - endAX - offsetX;
        double offsetChangeY = afterY - endAY - offsetY;

        // The cross product of edge(t) and offset(t) expands to quadratic·t² + linear·t +
        // constant, which is zero exactly when the point is on the line through A and B.
        double quadratic = edgeChangeX * offsetChangeY - edgeChangeY * offsetChangeX;
        double linear = edgeX * offsetChangeY - edgeY * offsetChangeX
                + edgeChangeX * offsetY - edgeChangeY * offsetX;
        double constant = edgeX * offsetY - edgeY * offsetX;

        // With no t² term the equation is linear, with a single root at -constant/linear.
        if (Math.abs(quadratic) < 1e-10) {
            if (Math.abs(linear) > 1e-10) {
                return hit(-constant / linear, beforeX, beforeY, afterX, afterY,
                        startAX, startAY, endAX, endAY,
                        startBX, startBY, endBX, endBY);
            }
            // If all coefficients vanish, the cross product is near zero for every t, and this
            // counts as a crossing without checking extent.
            return Math.abs(constant) < 1e-10;
        }

        double discriminant = linear * linear - 4.0 * quadratic * constant;
        if (discriminant < -1e-10) {
            return false;
        }

        double root = Math.sqrt(Math.max(0.0, discriminant));
        double signedRoot = linear >= 0.0 ? root : -root;
        // Choosing the root's sign to match linear avoids cancellation. For example, a=1, b=-3,
        // c=2 gives q=2, so the roots are q/a=2 and c/q=1; hit then rejects 2 and keeps 1.
        double q = -0.5 * (linear + signedRoot);

        // q is near zero only when linear and the discriminant both are, leaving a double root at
        // -linear/(2·quadratic).
        if (Math.abs(q) < 1e-10) {
            return hit(-linear / (2.0 * quadratic), beforeX, beforeY, afterX, afterY,
                    startAX, startAY, endAX, endAY,
                    startBX, startBY, endBX, endBY);
        }

        // Either root is enough; the second is tested only if the first fails.
        return hit(q / quadratic, beforeX, beforeY, afterX, afterY,
                startAX, startAY, endAX, endAY,
                startBX, startBY, endBX, endBY)
                || hit(constant / q, beforeX, beforeY, afterX, afterY,
                startAX, startAY, endAX, endAY,
                startBX, startBY, endBX, endBY);
    }

    private static boolean hit(double t,
                               double beforeX, double beforeY,
                               double afterX, double afterY,
                               double startAX, double startAY,
                               double endAX, double endAY,
                               double startBX, double startBY,
                               double endBX, double endBY) {
        // Contact at t≈0 is excluded, so a point already touching at the start of the step does
        // not count.
        if (t <= 1e-8 || t > 1.00000001) {
            return false;
        }

        double pointX = beforeX + (afterX - beforeX) * t;
        double pointY = beforeY + (afterY - beforeY) * t;
        double ax = startAX + (endAX - startAX) * t;
        double ay = startAY + (endAY - startAY) * t;
        double bx = startBX + (endBX - startBX) * t;
        double by = startBY + (endBY - startBY) * t;
        double edgeX = bx - ax;
        double edgeY = by - ay;
        double denominator = edgeX * edgeX + edgeY * edgeY;
        // A segment collapsed to a point has no direction to project onto.
        if (denominator < 1e-12) {
            return false;
        }

        // The projection parameter runs from 0 at A to 1 at B; for example, A=(0,0), B=(2,0) and
        // point (1,0) give 0.5.
        double onSegment = ((pointX - ax) * edgeX + (pointY - ay) * edgeY) / denominator;
        return onSegment >= -1e-8 && onSegment <= 1.00000001;
    }
}
