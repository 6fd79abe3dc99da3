package com.syrilix.gravitypet;

/**
 * Pure geometry for the speech-bubble tail: a triangle that starts on the rounded
 * rectangle's perimeter and points toward a target.
 */
final class BubbleTailGeometry {

    /**
     * @param out receives the first base corner, the tip and the second base corner as x,y pairs
     */
    static boolean compute(float left,
                           float top,
                           float width,
                           float height,
                           float radius,
                           float pointX,
                           float pointY,
                           float halfBase,
                           float length,
                           float[] out) {
        // The corner radius is capped at half the shorter side.
        float corner = Math.min(radius, Math.min(width, height) / 2f);
        // Nearest point on the rectangle shrunk by corner. Stepping corner toward the target from
        // it lands on the rounded outline.
        float clampedX = Math.max(left + corner,
                Math.min(left + width - corner, pointX));
        float clampedY = Math.max(top + corner,
                Math.min(top + height - corner, pointY));

        float dx = pointX - clampedX;
        float dy = pointY - clampedY;
        float distance = (float) Math.hypot(dx, dy);
        // A target within corner of that point lies inside or on the bubble, so no tail is drawn.
        // The zero check also guards the division below.
        if (distance <= corner || distance == 0f) {
            return false;
        }

        float unitX = dx / distance;
        float unitY = dy / distance;
        float baseX = clampedX + unitX * corner;
        float baseY = clampedY + unitY * corner;
        float base = Math.min(halfBase, corner / 2f);
        float inset = base / 2f;
        // The tip never passes the target. With corner 20, distance 50 and length 100, travel is
        // 30.
        float travel = Math.min(length, distance - corner);

        // (-unitY, unitX) is the perpendicular. The base corners sit inset back inside the
        // outline.
        out[0] = baseX - unitX * inset - unitY * base;
        out[1] = baseY - unitY * inset + unitX * base;
        out[2] = baseX + unitX * travel;
        out[3] = baseY + unitY * travel;
        out[4] = baseX - unitX * inset + unitY * base;
        out[5] = baseY - unitY * inset - unitX * base;
        return true;
    }
}
