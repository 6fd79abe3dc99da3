package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class BalloonWorldTest {
    /**
     * Downward acceleration given to every body and to the upright impulse in run.
     */
    private static final double GRAVITY = 1800.0;
    // What the service hands over per frame: WorldRenderPolicy's float step, a little over 1.0 / 60.
    private static final double FRAME = 1f / 60f;

    private static BalloonWorld world(double width, double floor) {
        BalloonWorld world = new BalloonWorld();
        world.width = width;
        world.floor = floor;
        return world;
    }

    // A skin whose opaque part is a centred horizontal band `rows` of 64 pixels tall.
    private static BalloonCage band(int rows, int count) {
        int[] pixels = new int[64 * 64];
        // For rows = 4 this fills indices 1920 to 2047, rows 30 to 33. An odd count rounds down,
        // so 5 gives 4 rows.
        for (int i = (32 - rows / 2) * 64; i < (32 + rows / 2) * 64; i++) pixels[i] = 0xFF000000;
        return BalloonCage.fromSkin(SkinCollisionGeometry.fromPixels(pixels, 64, 64), count);
    }

    private static BalloonBody add(BalloonWorld world, double x, double y, double radius, double angle,
                                   BalloonCage cage) {
        BalloonBody body = world.addNear(x, y, radius, cage, angle);
        body.setSoftness(0.5);
        body.accelerationY = GRAVITY;
        return body;
    }

    private static BalloonBody ball(BalloonWorld world, double x, double y) {
        return add(world, x, y, 40.0, 0.0, BalloonCage.fromSkin(SkinCollisionGeometry.unitCircle(), 24));
    }

    // Display frames as PetView and the service drive them: upright impulse, then the world step.
    private static void run(BalloonWorld world, double seconds, BalloonBody... bodies) {
        for (double time = 0.0; time < seconds; time += FRAME) {
            for (BalloonBody body : bodies) body.standUpright(FRAME, 0.0, GRAVITY);
            world.step(FRAME);
        }
    }

    private static double speed(BalloonBody body) {
        double max = 0.0;
        // The largest per-point |vx| + |vy|, so the rest thresholds below bound every point, not
        // an average.
        for (int i = 0; i < body.count; i++) max = Math.max(max, Math.abs(body.vx[i]) + Math.abs(body.vy[i]));
        return max;
    }

    private static double bottom(BalloonBody body) {
        double max = Double.NEGATIVE_INFINITY;
        // The largest y is the lowest point, because y grows downward.
        for (double y : body.y) max = Math.max(max, y);
        return max;
    }

    private static boolean overlap(BalloonBody a, BalloonBody b) {
        double[] uv = new double[2];
        // Checks both ways: any point of either body inside the other. A non-negative hitUV counts
        // as inside.
        for (int i = 0; i < a.count; i++) if (b.hitUV(a.x[i], a.y[i], uv) >= 0) return true;
        for (int i = 0; i < b.count; i++) if (a.hitUV(b.x[i], b.y[i], uv) >= 0) return true;
        return false;
    }

    @Test
    public void droppedBodyComesToRestOnTheFloor() {
        BalloonWorld world = world(400.0, 600.0);
        BalloonBody body = ball(world, 200.0, 100.0);
        run(world, 5.0, body);
        // Bodies settle 0.6 above the floor. The same margin keeps points off the right wall in
        // the drag test.
        assertEquals(world.floor - 0.6, bottom(body), 1e-9);
        assertTrue(speed(body) < 0.8);
    }

    @Test
    public void bodiesDroppedOnEachOtherStackWithoutOverlapping() {
        // At 90 wide there is room for only one 80-wide ball, so the upper one cannot roll off the
        // lower.
        BalloonWorld world = world(90.0, 600.0);
        BalloonBody low = ball(world, 45.0, 400.0);
        BalloonBody high = ball(world, 45.0, 300.0);
        run(world, 8.0, low, high);
        assertFalse(overlap(low, high));
        assertEquals(world.floor - 0.6, bottom(low), 1e-9);
        assertTrue(bottom(high) < low.centerY());
        assertTrue(speed(low) < 0.8 && speed(high) < 0.8);
    }

    @Test
    public void draggedBodyFollowsTheTargetInsideTheWallsAndKeepsItsVelocityOnRelease() {
        BalloonWorld world = world(500.0, 600.0);
        BalloonBody body = ball(world, 100.0, 500.0);
        run(world, 1.0, body);
        double targetX = body.centerX();
        double targetY = body.centerY() - 20.0;
        world.beginDrag(body.id, targetX, targetY);
        for (double time = 0.0; time < 3.0; time += FRAME) {
            // For the first second the target rises 200 per second, then moves right 150 per
            // second. The release velocity is checked against that 150.
            if (time < 1.0) targetY -= 200.0 * FRAME; else targetX += 150.0 * FRAME;
            world.dragTo(targetX, targetY);
            world.step(FRAME);
        }
        assertEquals(targetX, body.centerX(), 40.0);
        assertEquals(targetY + 40.0, body.centerY(), 40.0);
        world.endDrag();
        // No bodies are passed, so these frames step the world without the upright impulse.
        run(world, 0.2);
        double vx = 0.0;
        for (double value : body.vx) vx += value / body.count;
        assertEquals(150.0, vx, 25.0);
        for (int frame = 0; frame < 180; frame++) {
            run(world, FRAME, body);
            // Checked on every frame for 180 frames, about 3 s.
            for (double x : body.x) assertTrue(x <= world.width - 0.6);
        }
    }

    // Both bars are thinner than the falling one travels in a substep: only the sweep sees the crossing.
    @Test
    public void fastBodyDoesNotPassThroughAnother() {
        BalloonWorld world = world(800.0, 800.0);
        BalloonBody across = add(world, 400.0, 400.0, 120.0, 0.0, band(4, 8));
        BalloonBody falling = add(world, 430.0, 260.0, 120.0, Math.PI / 2, band(4, 8));
        across.accelerationY = falling.accelerationY = 0.0;
        // The heavy crossbar barely moves, so the light falling bar has to come to rest above it.
        across.setMassMultiplier(10.0);
        falling.setMassMultiplier(0.5);
        // At 4000 per second and a frame of about 1/60, that is about 67 per frame.
        for (int i = 0; i < falling.count; i++) falling.vy[i] = 4000.0;
        run(world, 0.5);
        assertTrue(falling.centerY() < across.centerY() - 100.0);
    }

    @Test
    public void perchLedgeLetsBodiesUpThroughAndHoldsThemFromAbove() {
        BalloonWorld world = world(400.0, 600.0);
        // With radius 40, a centre at 559.4 puts the bottom at 599.4, which is floor - 0.6. The
        // ball starts at rest below the perch line.
        BalloonBody body = ball(world, 200.0, 559.4);
        body.perchLeft = 0.0;
        body.perchRight = 400.0;
        body.perchY = 400.0;
        run(world, 0.5, body);
        assertEquals(world.floor - 0.6, bottom(body), 1e-9);
        // Launched upward, it passes the ledge from below and then lands on it at y 400.
        for (int i = 0; i < body.count; i++) body.vy[i] = -1000.0;
        run(world, 2.0, body);
        assertEquals(400.0, bottom(body), 1e-9);
    }

    @Test
    public void addNearTurnsAndPlacesBodiesBesideOthersOrReturnsNull() {
        // At 200 wide, two 80-wide balls fit side by side but a third does not, hence the null
        // below.
        BalloonWorld world = world(200.0, 100.0);
        BalloonBody first = world.addNear(50.0, 50.0, 40.0, BalloonCage.circle(16), 0.0);
        BalloonBody second = world.addNear(50.0, 50.0, 40.0, BalloonCage.circle(16), 0.5);
        assertNotNull(first);
        assertFalse(overlap(first, second));
        // Sums current offsets projected onto rest offsets. atan2 of the two sums is the body's
        // turn, which must equal the requested 0.5 rad.
        double dot = 0.0;
        double cross = 0.0;
        for (int i = 0; i < second.count; i++) {
            double restX = second.restU[i] - second.restCenterU;
            double restY = second.restV[i] - second.restCenterV;
            dot += (second.x[i] - second.centerX()) * restX + (second.y[i] - second.centerY()) * restY;
            cross += (second.y[i] - second.centerY()) * restX - (second.x[i] - second.centerX()) * restY;
        }
        assertEquals(0.5, Math.atan2(cross, dot), 1e-9);
        assertNull(world.addNear(100.0, 50.0, 40.0, BalloonCage.circle(16), 0.0));
        // A world whose size was never set places nothing.
        assertNull(new BalloonWorld().addNear(100.0, 50.0, 40.0, BalloonCage.circle(16), 0.0));
    }
}
