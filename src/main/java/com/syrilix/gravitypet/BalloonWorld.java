package com.syrilix.gravitypet;

import java.util.ArrayList;

final class BalloonWorld {
    private static final int ITERATIONS = 4;
    private static final double GAP = 1e-4;
    // Radii per second the pinned vertex may move: what predict allows at 1/120 s substeps.
    private static final double DRAG_SPEED = 18.0;

    double width;
    double floor;
    private final ArrayList<BalloonBody> bodies = new ArrayList<>();
    private final double[] uv = new double[2];
    private double[] boxes = new double[0];
    private long lastId;
    private BalloonBody dragBody;
    private int dragVertex;
    private double dragOffsetX;
    private double dragOffsetY;
    private double targetX;
    private double targetY;

    BalloonBody addNear(double x, double y, double radius, BalloonCage cage, double angle) {
        BalloonBody body;
        try {
            body = new BalloonBody(++lastId, x, y, radius, cage);
        } catch (IllegalArgumentException e) {
            return null;
        }
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < body.count; i++) {
            double dx = body.x[i] - x;
            double dy = body.y[i] - y;
            body.x[i] = body.previousX[i] = x + cos * dx - sin * dy;
            body.y[i] = body.previousY[i] = y + sin * dx + cos * dy;
        }
        bodies.add(body);
        measure();
        int last = bodies.size() - 1;
        double left = 0.6 - boxes[last * 4];
        double top = 0.6 - boxes[last * 4 + 1];
        double right = width - 0.6 - boxes[last * 4 + 2];
        double bottom = floor - 0.6 - boxes[last * 4 + 3];
        int reach = (int) Math.ceil(Math.max(width, floor) / radius);
        double best = Double.POSITIVE_INFINITY;
        double bestX = 0.0;
        double bestY = 0.0;
        for (int i = -reach; i <= reach && left <= right && top <= bottom; i++) {
            for (int j = -reach; j <= reach; j++) {
                double dx = clamp(i * radius, left, right);
                double dy = clamp(j * radius, top, bottom);
                if (dx * dx + dy * dy >= best) continue;
                boolean free = true;
                for (int other = 0; other < last && free; other++) free = !overlap(last, other, dx, dy);
                if (free) {
                    best = dx * dx + dy * dy;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }
        if (best == Double.POSITIVE_INFINITY) {
            bodies.remove(last);
            return null;
        }
        for (int i = 0; i < body.count; i++) {
            body.x[i] = body.previousX[i] += bestX;
            body.y[i] = body.previousY[i] += bestY;
        }
        return body;
    }

    void remove(long id) {
        for (int i = 0; i < bodies.size(); i++) {
            if (bodies.get(i).id != id) continue;
            if (bodies.get(i) == dragBody) dragBody = null;
            bodies.remove(i);
            return;
        }
    }

    void beginDrag(long id, double x, double y) {
        endDrag();
        for (BalloonBody body : bodies) {
            if (body.id != id) continue;
            int nearest = 0;
            for (int i = 1; i < body.count; i++) {
                if (Math.hypot(body.x[i] - x, body.y[i] - y)
                        < Math.hypot(body.x[nearest] - x, body.y[nearest] - y)) nearest = i;
            }
            dragBody = body;
            dragVertex = nearest;
            dragOffsetX = body.x[nearest] - x;
            dragOffsetY = body.y[nearest] - y;
            body.inverseMass[nearest] = 0.0;
            dragTo(x, y);
            return;
        }
    }

    void dragTo(double x, double y) {
        targetX = x;
        targetY = y;
    }

    void endDrag() {
        if (dragBody == null) return;
        dragBody.inverseMass[dragVertex] = dragBody.inverseMass[(dragVertex + 1) % dragBody.count];
        dragBody = null;
    }

    void step(double seconds) {
        int substeps = WorldTimingPolicy.requiredIntervals((float) seconds, 1f / 240f);
        double h = seconds / substeps;
        for (int substep = 0; substep < substeps; substep++) {
            for (BalloonBody body : bodies) {
                body.predict(h, body.accelerationX, body.accelerationY, Double.MAX_VALUE);
            }
            if (dragBody != null) drag(h, substeps - substep);
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                for (BalloonBody body : bodies) body.solveShape(h);
                measure();
                for (int a = 0; a < bodies.size(); a++) {
                    for (int b = a + 1; b < bodies.size(); b++) {
                        if (!overlap(a, b, 0.0, 0.0)) continue;
                        collide(bodies.get(a), bodies.get(b));
                        collide(bodies.get(b), bodies.get(a));
                    }
                }
                for (BalloonBody body : bodies) {
                    for (int i = 0; i < body.count; i++) {
                        if (body.x[i] >= body.perchLeft && body.x[i] <= body.perchRight
                                && body.previousY[i] <= body.perchY && body.y[i] > body.perchY) {
                            body.y[i] = body.perchY;
                        }
                    }
                    body.solvePlane(1.0, 0.0, 0.6);
                    body.solvePlane(-1.0, 0.0, 0.6 - width);
                    body.solvePlane(0.0, 1.0, 0.6);
                    body.solvePlane(0.0, -1.0, 0.6 - floor);
                }
            }
            for (BalloonBody body : bodies) {
                body.finish(h);
                if (body.validFan()) continue;
                for (int i = 0; i < body.count; i++) {
                    body.x[i] = body.previousX[i];
                    body.y[i] = body.previousY[i];
                    body.vx[i] = body.vy[i] = 0.0;
                }
            }
        }
    }

    // Moves the pinned vertex toward the target, keeping its offset from the grabbed point,
    // spreading the way left over the substeps left in this step.
    private void drag(double h, int substepsLeft) {
        BalloonBody body = dragBody;
        int i = dragVertex;
        double dx = clamp(targetX + dragOffsetX, 0.6, width - 0.6) - body.x[i];
        double dy = clamp(targetY + dragOffsetY, 0.6, floor - 0.6) - body.y[i];
        double scale = Math.min(1.0 / substepsLeft,
                body.radius * DRAG_SPEED * h / Math.max(1e-9, Math.hypot(dx, dy)));
        body.x[i] += dx * scale;
        body.y[i] += dy * scale;
    }

    // Keeps the vertices of a out of b: swept against tunnelling, then by containment.
    private void collide(BalloonBody a, BalloonBody b) {
        for (int i = 0; i < a.count; i++) {
            for (int edge = 0; edge < b.count; edge++) {
                int next = (edge + 1) % b.count;
                if (BalloonSweep.crosses(a.previousX[i], a.previousY[i], a.x[i], a.y[i],
                        b.previousX[edge], b.previousY[edge], b.x[edge], b.y[edge],
                        b.previousX[next], b.previousY[next], b.x[next], b.y[next])) {
                    separate(a, i, b, edge);
                }
            }
            if (b.hitUV(a.x[i], a.y[i], uv) >= 0) separate(a, i, b, nearestEdge(b, a.x[i], a.y[i]));
        }
    }

    private static int nearestEdge(BalloonBody body, double x, double y) {
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int edge = 0; edge < body.count; edge++) {
            int next = (edge + 1) % body.count;
            double edgeX = body.x[next] - body.x[edge];
            double edgeY = body.y[next] - body.y[edge];
            double t = clamp(((x - body.x[edge]) * edgeX + (y - body.y[edge]) * edgeY)
                    / Math.max(1e-18, edgeX * edgeX + edgeY * edgeY), 0.0, 1.0);
            double distance = Math.hypot(body.x[edge] + edgeX * t - x, body.y[edge] + edgeY * t - y);
            if (distance < best) {
                best = distance;
                nearest = edge;
            }
        }
        return nearest;
    }

    // Pushes vertex i of a to the outer side of b's edge, weighted by inverse mass.
    private static void separate(BalloonBody a, int i, BalloonBody b, int edge) {
        int next = (edge + 1) % b.count;
        double edgeX = b.x[next] - b.x[edge];
        double edgeY = b.y[next] - b.y[edge];
        double length = Math.hypot(edgeX, edgeY);
        if (length < 1e-9) return;
        double normalX = edgeY / length;
        double normalY = -edgeX / length;
        double depth = (a.x[i] - b.x[edge]) * normalX + (a.y[i] - b.y[edge]) * normalY - GAP;
        if (depth >= 0.0) return;
        double t = clamp(((a.x[i] - b.x[edge]) * edgeX + (a.y[i] - b.y[edge]) * edgeY)
                / (length * length), 0.0, 1.0);
        double weight = a.inverseMass[i] + b.inverseMass[edge] * (1.0 - t) * (1.0 - t)
                + b.inverseMass[next] * t * t;
        if (weight < 1e-12) return;
        double lambda = -depth / weight;
        a.x[i] += a.inverseMass[i] * lambda * normalX;
        a.y[i] += a.inverseMass[i] * lambda * normalY;
        b.x[edge] -= b.inverseMass[edge] * (1.0 - t) * lambda * normalX;
        b.y[edge] -= b.inverseMass[edge] * (1.0 - t) * lambda * normalY;
        b.x[next] -= b.inverseMass[next] * t * lambda * normalX;
        b.y[next] -= b.inverseMass[next] * t * lambda * normalY;
    }

    // Swept bounds (previous and current positions) of every body, four values each.
    private void measure() {
        if (boxes.length < bodies.size() * 4) boxes = new double[bodies.size() * 4];
        for (int k = 0; k < bodies.size(); k++) {
            BalloonBody body = bodies.get(k);
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < body.count; i++) {
                minX = Math.min(minX, Math.min(body.x[i], body.previousX[i]));
                minY = Math.min(minY, Math.min(body.y[i], body.previousY[i]));
                maxX = Math.max(maxX, Math.max(body.x[i], body.previousX[i]));
                maxY = Math.max(maxY, Math.max(body.y[i], body.previousY[i]));
            }
            boxes[k * 4] = minX;
            boxes[k * 4 + 1] = minY;
            boxes[k * 4 + 2] = maxX;
            boxes[k * 4 + 3] = maxY;
        }
    }

    private boolean overlap(int a, int b, double dx, double dy) {
        return boxes[a * 4] + dx <= boxes[b * 4 + 2] && boxes[b * 4] <= boxes[a * 4 + 2] + dx
                && boxes[a * 4 + 1] + dy <= boxes[b * 4 + 3] && boxes[b * 4 + 1] <= boxes[a * 4 + 3] + dy;
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }
}
