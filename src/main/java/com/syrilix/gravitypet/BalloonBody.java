/*
 * Simulates one soft ring-shaped body as 8 to 32 point masses with position-based dynamics and
 * maps points between its current shape and its rest texture coordinates. predict starts each
 * substep: it resets the accumulated constraint multipliers, saves start-of-substep positions and
 * integrates gravity. solveShape and solvePlane then move vertices in place. finish turns the
 * displacement since the saved positions into damped velocities, so it must come after the solves.
 * Softness set through setSoftness is eased toward its target inside predict and scales edge
 * compliance, and below 0.2 it also blends in a rigid shape-matching pass.
 */
package com.syrilix.gravitypet;

import java.util.Arrays;

final class BalloonBody {
    final long id;
    final double radius;
    /**
     * Number of ring vertices, which the constructor holds to 8..32.
     */
    final int count;
    /**
     * Average of the rest coordinates, which corresponds to the vertex average of the current
     * positions and serves as the fan center in rest space.
     */
    final double restCenterU;
    final double restCenterV;
    final double[] x;
    final double[] y;
    /**
     * Positions at the start of the current substep, written by predict and read by solveStone and
     * finish.
     */
    final double[] previousX;
    final double[] previousY;
    final double[] vx;
    final double[] vy;
    /**
     * Zero marks a pinned vertex; every solver and velocity update leaves such vertices where they
     * are, and all vertices start at 1.
     */
    final double[] inverseMass;
    /**
     * Rest coordinates in the unit square, with 0.5 at the body's rest middle.
     */
    final double[] restU;
    final double[] restV;
    /**
     * Two blocks of count entries: index i holds the rest length to vertex i+1, and index count+i
     * the rest length to vertex i+2.
     */
    private final double[] edgeRest;
    /**
     * XPBD multipliers that build up during one substep and are zeroed by predict.
     */
    private final double[] edgeLambda;
    /**
     * Scratch gradient buffers shared by the area pass in solveShape and by solveFan.
     */
    private final double[] areaGX;
    private final double[] areaGY;
    /**
     * Twice the signed rest area of the triangle formed by the vertex average, vertex i and vertex
     * i+1.
     */
    private final double[] restFanCross;
    final double restArea;
    private double areaLambda;
    /**
     * Equals 1/stiffness(softness), and stays at 1.0 until the first setSoftness call.
     */
    private double complianceScale = 1.0;
    private double softness = 0.5;
    private double targetSoftness = 0.5;
    /**
     * Until the first setSoftness call, softness is frozen at 0.5 and predict does no easing.
     */
    private boolean tuningInitialized;
    double accelerationX;
    double accelerationY;
    /**
     * Counts velocities that predict clamped or zeroed.
     */
    long limitedVelocities;
    boolean driven;
    double perchLeft;
    double perchRight;
    double perchY = Double.POSITIVE_INFINITY;

    BalloonBody(long id, double centerX, double centerY, double radius, BalloonCage cage) {
        this.count = cage.u.length;
        // A sum is non-finite whenever any term is NaN or infinite, so one test covers all three
        // values.
        if (id <= 0L || !Double.isFinite(centerX + centerY + radius) || radius <= 0.0 || count < 8 || count > 32) {
            throw new IllegalArgumentException("Invalid balloon geometry");
        }
        this.id = id;
        this.radius = radius;
        restCenterU = cage.centerU;
        restCenterV = cage.centerV;
        x = new double[count];
        y = new double[count];
        previousX = new double[count];
        previousY = new double[count];
        vx = new double[count];
        vy = new double[count];
        inverseMass = new double[count];
        restU = new double[count];
        restV = new double[count];
        edgeRest = new double[count * 2];
        edgeLambda = new double[count * 2];
        areaGX = new double[count];
        areaGY = new double[count];
        restFanCross = new double[count];
        for (int i = 0; i < count; i++) {
            // Maps a cage coordinate from 0..1 to an offset of -radius..+radius; with radius 40
            // and u 0.75, the offset is +20.
            double uOffset = (cage.u[i] - 0.5) * 2.0 * radius;
            double vOffset = (cage.v[i] - 0.5) * 2.0 * radius;
            x[i] = previousX[i] = centerX + uOffset;
            y[i] = previousY[i] = centerY + vOffset;
            inverseMass[i] = 1.0;
            // Recovers the cage coordinate from the offset, so 20 / 80 + 0.5 gives 0.75 again.
            restU[i] = uOffset / (radius * 2.0) + 0.5;
            restV[i] = vOffset / (radius * 2.0) + 0.5;
        }
        // Second-neighbor edges are kept along with adjacent edges so the ring resists bending as
        // well as stretching.
        for (int offset = 1; offset <= 2; offset++) {
            for (int i = 0; i < count; i++) {
                int neighbor = (i + offset) % count;
                edgeRest[(offset - 1) * count + i] = length(x[i] - x[neighbor], y[i] - y[neighbor]);
            }
        }
        // The shoelace area is positive only for counterclockwise order, so a clockwise cage fails
        // positiveFan inside validFan.
        restArea = area();
        double centerXValue = centerX();
        double centerYValue = centerY();
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            restFanCross[i] = cross(centerXValue, centerYValue, x[i], y[i], x[next], y[next]);
        }
        if (!validFan()) throw new IllegalArgumentException("Invalid skin fan");
    }

    /**
     * Maps softness 0..1 geometrically to stiffness 200..1; for example, 0.5 gives 200 /
     * sqrt(200), about 14.14. Non-finite input counts as 0.5.
     */
    static double stiffness(double value) {
        double normalized = Double.isFinite(value) ? value : 0.5;
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        return 200.0 / Math.pow(200.0, normalized);
    }

    /**
     * Only the first call snaps the current softness; later calls set a target that predict eases
     * toward.
     */
    void setSoftness(double value) {
        targetSoftness = Math.max(0.0, Math.min(1.0, Double.isFinite(value) ? value : 0.5));
        if (!tuningInitialized) {
            softness = targetSoftness;
            tuningInitialized = true;
            complianceScale = 1.0 / stiffness(softness);
        }
    }

    double currentSoftness() {
        return softness;
    }

    /**
     * Sets the current value directly, without clamping and without touching the target, so
     * predict resumes easing from here.
     */
    void restoreSoftness(double value) {
        softness = value;
        if (tuningInitialized) complianceScale = 1.0 / stiffness(softness);
    }

    static double clampMass(double value) {
        return Math.max(0.5, Math.min(10.0, Double.isFinite(value) ? value : 1.0));
    }

    /**
     * Pinned vertices keep inverse mass zero; a multiplier of 2 gives the others 0.5.
     */
    void setMassMultiplier(double multiplier) {
        double inverseMassValue = 1.0 / clampMass(multiplier);
        for (int i = 0; i < count; i++) if (inverseMass[i] > 0.0) inverseMass[i] = inverseMassValue;
    }

    BalloonBody(long id, double centerX, double centerY, double radius, int count) {
        this(id, centerX, centerY, radius, BalloonCage.circle(count));
    }

    /**
     * Plain vertex average, not the area centroid; every fan and rotation computation uses it as
     * the center.
     */
    double centerX() {
        double total = 0.0;
        for (double value : x) total += value;
        return total / count;
    }

    double centerY() {
        double total = 0.0;
        for (double value : y) total += value;
        return total / count;
    }

    /**
     * Fits the least-squares linear map M from rest offsets to current offsets and returns the
     * largest departure of its singular values from 1. A pure rotation or translation gives 0, a
     * uniform 20% stretch gives 0.2, and a squash to 0.7 gives 0.3.
     */
    double principalDeformation() {
        double centerXValue = centerX();
        double centerYValue = centerY();
        double restUAverage = 0.0;
        double restVAverage = 0.0;
        for (int i = 0; i < count; i++) {
            restUAverage += restU[i];
            restVAverage += restV[i];
        }
        restUAverage /= count;
        restVAverage /= count;
        double uu = 0.0;
        double uv = 0.0;
        double vv = 0.0;
        double xu = 0.0;
        double xv = 0.0;
        double yu = 0.0;
        double yv = 0.0;
        for (int i = 0; i < count; i++) {
            // Rest offsets are scaled to world units, so an undeformed body fits a rotation with
            // both singular values equal to 1.
            double u = (restU[i] - restUAverage) * 2.0 * radius;
            double v = (restV[i] - restVAverage) * 2.0 * radius;
            double xLocal = x[i] - centerXValue;
            double yLocal = y[i] - centerYValue;
            uu += u * u;
            uv += u * v;
            vv += v * v;
            xu += xLocal * u;
            xv += xLocal * v;
            yu += yLocal * u;
            yv += yLocal * v;
        }
        double determinant = uu * vv - uv * uv;
        // A degenerate rest layout cannot be inverted, so the result is reported as no
        // deformation.
        if (determinant < 1e-12) return 0.0;
        // M is [[xu, xv], [yu, yv]] times the inverse of [[uu, uv], [uv, vv]].
        double m00 = (xu * vv - xv * uv) / determinant;
        double m01 = (xv * uu - xu * uv) / determinant;
        double m10 = (yu * vv - yv * uv) / determinant;
        double m11 = (yv * uu - yu * uv) / determinant;
        // This is the squared Frobenius norm s1² + s2², and the next value is (s1·s2)²; the
        // squared singular values are the roots of λ² - Tλ + D² = 0.
        double trace = m00 * m00 + m01 * m01 + m10 * m10 + m11 * m11;
        double squaredDeterminant = (m00 * m11 - m01 * m10) * (m00 * m11 - m01 * m10);
        double root = Math.sqrt(Math.max(0.0, trace * trace - 4.0 * squaredDeterminant));
        double minimum = Math.sqrt(Math.max(0.0, (trace - root) * 0.5));
        double maximum = Math.sqrt(Math.max(0.0, (trace + root) * 0.5));
        return Math.max(1.0 - minimum, maximum - 1.0);
    }

    /**
     * Adds a shared linear velocity plus a rigid spin about the vertex average, using ω × r =
     * (-ω·ry, ω·rx) for each free vertex.
     */
    void addVelocity(double linearX, double linearY, double angular) {
        double centerXValue = centerX();
        double centerYValue = centerY();
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] > 0.0) {
                vx[i] += linearX - angular * (y[i] - centerYValue);
                vy[i] += linearY + angular * (x[i] - centerXValue);
            }
        }
    }

    /**
     * Shifts free vertices so that the average velocity over all count vertices becomes the
     * target, which keeps relative and spinning motion intact.
     */
    void releaseVelocity(double targetSpeedX, double targetSpeedY) {
        double averageX = 0.0;
        double averageY = 0.0;
        for (int i = 0; i < count; i++) {
            averageX += vx[i];
            averageY += vy[i];
        }
        averageX /= count;
        averageY /= count;
        addVelocity(targetSpeedX - averageX, targetSpeedY - averageY, 0.0);
    }

    double area() {
        double signedArea = 0.0;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            signedArea += x[i] * y[next] - y[i] * x[next];
        }
        return 0.5 * signedArea;
    }

    /**
     * Begins a substep by easing softness, resetting multipliers, saving positions and taking an
     * explicit gravity step.
     */
    void predict(double dt, double gravityX, double gravityY, double maxSpeed) {
        // dt must lie in (0, 1/60].
        if (!Double.isFinite(dt + gravityX + gravityY + maxSpeed) || dt <= 0.0 || dt > 1.0 / 60.0 || maxSpeed < 0.0) {
            throw new IllegalArgumentException("Invalid substep");
        }
        if (tuningInitialized) {
            // Exponential easing with a time constant of 0.12 s; at dt = 1/60 it closes about 13%
            // of the gap, and it snaps once within 1e-6 so the target is reached exactly.
            softness += (targetSoftness - softness) * (1.0 - Math.exp(-dt / 0.12));
            if (Math.abs(targetSoftness - softness) < 1e-6) softness = targetSoftness;
            complianceScale = 1.0 / stiffness(softness);
        }
        areaLambda = 0.0;
        Arrays.fill(edgeLambda, 0.0);
        // Limits each vertex to 15% of the radius per substep; with radius 40 and dt 1/120 that is
        // 720 units per second, unless maxSpeed is lower.
        double speedLimit = Math.min(maxSpeed, radius * 0.15 / dt);
        for (int i = 0; i < count; i++) {
            previousX[i] = x[i];
            previousY[i] = y[i];
            if (inverseMass[i] != 0.0) {
                vx[i] += gravityX * dt;
                vy[i] += gravityY * dt;
                double speed = length(vx[i], vy[i]);
                // A non-finite speed would poison the positions, so the velocity is dropped
                // instead and the event is counted.
                if (!Double.isFinite(speed)) {
                    vx[i] = vy[i] = 0.0;
                    limitedVelocities++;
                } else if (speed > speedLimit) {
                    vx[i] *= speedLimit / speed;
                    vy[i] *= speedLimit / speed;
                    limitedVelocities++;
                }
                x[i] += vx[i] * dt;
                y[i] += vy[i] * dt;
            } else vx[i] = vy[i] = 0.0;
        }
    }

    void standUpright(double dt, double target) {
        standUpright(dt, target, 350.0);
    }

    // Applies a clamped angular impulse that turns the body toward the target angle.
    void standUpright(double dt, double target, double gravity) {
        // Summing dot and cross products of rest offsets, centered at 0.5, against the current
        // offsets gives the best-fit rotation angle.
        double centerXValue = centerX();
        double centerYValue = centerY();
        double dot = 0.0;
        double crossTotal = 0.0;
        double inertia = 0.0;
        double angularVelocity = 0.0;
        for (int i = 0; i < count; i++) {
            double u = restU[i] - 0.5;
            double v = restV[i] - 0.5;
            double xLocal = x[i] - centerXValue;
            double yLocal = y[i] - centerYValue;
            dot += u * xLocal + v * yLocal;
            crossTotal += u * yLocal - v * xLocal;
            inertia += xLocal * xLocal + yLocal * yLocal;
            // Angular momentum at unit mass, which is divided by the inertia below to estimate the
            // spin rate.
            angularVelocity += vy[i] * xLocal - vx[i] * yLocal;
        }
        double angle = Math.atan2(crossTotal, dot);
        // Wraps the error into [-π, π]; for a target of 3 and an angle of -3, the raw 6 becomes
        // about -0.283, the shorter way round.
        double error = Math.atan2(Math.sin(target - angle), Math.cos(target - angle));
        // The floor of 1 keeps a collapsed body from producing a huge rate.
        angularVelocity /= Math.max(1.0, inertia);
        // Proportional gain that grows with gravity relative to size; gravity 350 and radius 40
        // give 350 / 40 · 4 + 60 = 95, against a damping gain of 16, with dt capped at 0.033 and
        // the result clamped to ±12.
        double stiffness = Math.abs(gravity) / Math.max(12.0, radius) * 4.0 + 60.0;
        double angularImpulse = Math.max(-12.0,
                Math.min(12.0, (stiffness * error - 16.0 * angularVelocity) * Math.min(dt, 0.033)));
        addVelocity(0.0, 0.0, angularImpulse);
    }

    // Pulls free vertices toward the rigidly rotated rest shape, anchored at a pinned vertex if any.
    private void solveStone(double blend) {
        // Finds the best-fit rotation as standUpright does, but around the average rest
        // coordinate.
        double centerXValue = centerX();
        double centerYValue = centerY();
        double restUAverage = 0.0;
        double restVAverage = 0.0;
        for (int i = 0; i < count; i++) {
            restUAverage += restU[i];
            restVAverage += restV[i];
        }
        restUAverage /= count;
        restVAverage /= count;
        double dot = 0.0;
        double crossTotal = 0.0;
        for (int i = 0; i < count; i++) {
            double u = restU[i] - restUAverage;
            double v = restV[i] - restVAverage;
            dot += (x[i] - centerXValue) * u + (y[i] - centerYValue) * v;
            crossTotal += (y[i] - centerYValue) * u - (x[i] - centerXValue) * v;
        }
        double angle = Math.atan2(crossTotal, dot);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        double originX = centerXValue;
        double originY = centerYValue;
        // The first pinned vertex, if any, becomes the anchor, so the rotated rest shape passes
        // through it instead of being centered on the vertex average.
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] != 0.0) continue;
            double u = (restU[i] - restUAverage) * 2.0 * radius;
            double v = (restV[i] - restVAverage) * 2.0 * radius;
            originX = x[i] - cosine * u + sine * v;
            originY = y[i] - sine * u - cosine * v;
            break;
        }
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] <= 0.0) continue;
            double u = (restU[i] - restUAverage) * 2.0 * radius;
            double v = (restV[i] - restVAverage) * 2.0 * radius;
            double targetX = originX + cosine * u - sine * v;
            double targetY = originY + sine * u + cosine * v;
            // Each correction is capped at min(0.025·radius, 0.14·radius minus the distance
            // already moved this substep); with radius 40 the cap is 1 unit, and a vertex that has
            // moved 5 units gets at most 0.6, or nothing once it has moved 5.6.
            double correctionX = (targetX - x[i]) * blend;
            double correctionY = (targetY - y[i]) * blend;
            double correctionLength = Math.hypot(correctionX, correctionY);
            double movement = Math.hypot(x[i] - previousX[i], y[i] - previousY[i]);
            double allowance = Math.max(0.0, radius * 0.14 - movement);
            double limited = 1.0;
            if (correctionLength > 1e-9) {
                limited = Math.min(1.0, Math.min(radius * 0.025, allowance) / correctionLength);
            }
            x[i] += correctionX * limited;
            y[i] += correctionY * limited;
        }
    }

    /**
     * Gauss–Seidel XPBD pass in this order: all edges, one global area constraint, optional rigid
     * blending, then the fan guard. Each step sees the positions left by the previous one.
     */
    void solveShape(double dt) {
        for (int offset = 1; offset <= 2; offset++) {
            for (int i = 0; i < count; i++) {
                int neighbor = (i + offset) % count;
                int constraint = (offset - 1) * count + i;
                double deltaX = x[i] - x[neighbor];
                double deltaY = y[i] - y[neighbor];
                double edgeLength = length(deltaX, deltaY);
                // A zero-length edge has no direction to push along.
                if (edgeLength < 1e-9) continue;
                // Second-neighbor edges are ten times more compliant; softness 0 scales both to
                // 1/200 of the base, and dividing by dt² gives XPBD's time-scaled compliance.
                double compliance = (offset == 1 ? 8.0e-5 : 8.0e-4) * complianceScale / (dt * dt);
                // XPBD update: constraint error plus the multiplier already accumulated this
                // substep, over the inverse masses plus compliance.
                double deltaLambda = (-(edgeLength - edgeRest[constraint]) - edgeLambda[constraint] * compliance)
                        / (inverseMass[i] + inverseMass[neighbor] + compliance);
                edgeLambda[constraint] += deltaLambda;
                x[i] += inverseMass[i] * deltaLambda * deltaX / edgeLength;
                y[i] += inverseMass[i] * deltaLambda * deltaY / edgeLength;
                x[neighbor] -= inverseMass[neighbor] * deltaLambda * deltaX / edgeLength;
                y[neighbor] -= inverseMass[neighbor] * deltaLambda * deltaY / edgeLength;
            }
        }
        double denominator = 0.0;
        for (int i = 0; i < count; i++) {
            int previous = (count + i - 1) % count;
            int next = (i + 1) % count;
            // Partial derivatives of the shoelace area with respect to vertex i, which depend only
            // on its two neighbors.
            areaGX[i] = 0.5 * (y[next] - y[previous]);
            areaGY[i] = 0.5 * (x[previous] - x[next]);
            denominator += inverseMass[i] * (areaGX[i] * areaGX[i] + areaGY[i] * areaGY[i]);
        }
        // Nothing can move when every vertex is pinned or the ring has collapsed to a point.
        if (denominator < 1e-9) return;
        // Area compliance is not scaled by softness, so a soft body keeps its volume as firmly as
        // a stiff one.
        double compliance = 4.0e-5 / (dt * dt);
        double deltaLambda = (-(area() - restArea) - areaLambda * compliance)
                / (denominator + compliance);
        areaLambda += deltaLambda;
        for (int i = 0; i < count; i++) {
            x[i] += inverseMass[i] * deltaLambda * areaGX[i];
            y[i] += inverseMass[i] * deltaLambda * areaGY[i];
        }
        // The weight (1 - softness / 0.2)² gives 1 at softness 0 and 0.25 at softness 0.1, fading
        // to nothing at 0.2.
        if (tuningInitialized && softness < 0.2) {
            double weight = 1.0 - softness / 0.2;
            solveStone(weight * weight);
        }
        // The fan guard runs last so that no earlier pass can leave a fan triangle inverted.
        solveFan();
    }

    // Keeps each center-to-edge triangle from collapsing below a fraction of its rest area.
    void solveFan() {
        // One-sided constraint that acts only when a triangle drops below 35% of its rest cross
        // product; it takes one linearized, non-compliant step, which may leave a residual.
        double centerXValue = centerX();
        double centerYValue = centerY();
        double minimumRatio = 0.35;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            double currentCross = cross(
                    centerXValue,
                    centerYValue,
                    x[i],
                    y[i],
                    x[next],
                    y[next]);
            double minimumCross = restFanCross[i] * minimumRatio;
            if (currentCross >= minimumCross) continue;

            double denominator = 0.0;
            // The vertex average depends on every vertex with weight 1/count, so every vertex gets
            // this share of the gradient, and vertices i and next get their direct terms added
            // below.
            double baseGradientX = (y[i] - y[next]) / count;
            double baseGradientY = (x[next] - x[i]) / count;
            for (int vertex = 0; vertex < count; vertex++) {
                double gradientX = baseGradientX;
                double gradientY = baseGradientY;
                if (vertex == i) {
                    gradientX += y[next] - centerYValue;
                    gradientY += centerXValue - x[next];
                }
                if (vertex == next) {
                    gradientX += centerYValue - y[i];
                    gradientY += x[i] - centerXValue;
                }
                areaGX[vertex] = gradientX;
                areaGY[vertex] = gradientY;
                denominator += inverseMass[vertex] * (gradientX * gradientX
                        + gradientY * gradientY);
            }
            if (denominator < 1e-9) continue;
            double lambda = (minimumCross - currentCross) / denominator;
            for (int vertex = 0; vertex < count; vertex++) {
                x[vertex] += inverseMass[vertex] * areaGX[vertex] * lambda;
                y[vertex] += inverseMass[vertex] * areaGY[vertex] * lambda;
            }
            // Vertices have moved, so the center is recomputed before the next triangle is
            // checked.
            centerXValue = centerX();
            centerYValue = centerY();
        }
    }

    /**
     * Keeps free vertices on the side where normal·p ≥ offset, after dividing both by the normal's
     * length. For example, a normal of (0, -2) with an offset of -200 keeps y ≤ 100, and a vertex
     * at y = 103 is projected to 100.
     */
    void solvePlane(double normalX, double normalY, double offset) {
        double length = length(normalX, normalY);
        if (!Double.isFinite(length + offset) || length < 1e-9) {
            throw new IllegalArgumentException("Invalid plane");
        }
        double nx = normalX / length;
        double ny = normalY / length;
        double d = offset / length;
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] <= 0) continue;
            double distance = this.x[i] * nx + this.y[i] * ny - d;
            if (distance < 0) {
                this.x[i] -= nx * distance;
                this.y[i] -= ny * distance;
            }
        }
    }

    /**
     * Velocities come from displacement over dt. The mean part decays by 0.84^dt, which is 16% per
     * second, while motion relative to the mean is damped by exp(-6·dt); at dt = 1/120 these
     * factors are about 0.99855 and 0.9512.
     */
    void finish(double dt) {
        double damping = Math.exp(-6.0 * dt);
        double decay = Math.pow(0.84, dt);
        double averageX = 0.0;
        double averageY = 0.0;
        boolean pinned = false;
        for (int i = 0; i < count; i++) {
            pinned |= inverseMass[i] == 0.0;
            vx[i] = inverseMass[i] == 0.0 ? 0.0 : (x[i] - previousX[i]) / dt;
            vy[i] = inverseMass[i] == 0.0 ? 0.0 : (y[i] - previousY[i]) / dt;
            averageX += vx[i];
            averageY += vy[i];
        }
        // With a pinned vertex there is no free drift to preserve, so the whole velocity gets the
        // stronger relative damping.
        if (pinned) {
            averageX = 0.0;
            averageY = 0.0;
        } else {
            averageX /= count;
            averageY /= count;
        }
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] <= 0.0) continue;
            vx[i] = averageX * decay + (vx[i] - averageX) * damping;
            vy[i] = averageY * decay + (vy[i] - averageY) * damping;
        }
    }

    /**
     * Requires a finite area of at least 20% of rest and every center-to-edge triangle strictly
     * positive, which means the ring is star-shaped around its vertex average with the rest
     * winding.
     */
    boolean positiveFan() {
        if (!Double.isFinite(area()) || area() < restArea * 0.2) return false;
        double centerXValue = centerX();
        double centerYValue = centerY();
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            if (!Double.isFinite(x[i] + y[i]) || (x[i] - centerXValue) * (y[next] - centerYValue)
                    - (y[i] - centerYValue) * (x[next] - centerXValue) <= 1e-7) return false;
        }
        return true;
    }

    /**
     * Also rejects any proper crossing between non-adjacent edges; collinear or touching ends give
     * a zero product and are not counted.
     */
    boolean validFan() {
        if (!positiveFan()) return false;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            for (int other = i + 2; other < count; other++) {
                // The first and last edges share vertex 0, so they count as adjacent.
                if (i == 0 && other == count - 1) continue;
                int otherEnd = (other + 1) % count;
                double otherEndSides = cross(x[i], y[i], x[next], y[next], x[other], y[other])
                        * cross(x[i], y[i], x[next], y[next], x[otherEnd], y[otherEnd]);
                double edgeEndSides = cross(x[other], y[other], x[otherEnd], y[otherEnd], x[i], y[i])
                        * cross(x[other], y[other], x[otherEnd], y[otherEnd], x[next], y[next]);
                if (otherEndSides < 0 && edgeEndSides < 0) return false;
            }
        }
        return true;
    }

    /**
     * Locates the fan triangle containing the point through barycentric weights: beta for the
     * center, gamma for vertex i and alpha for vertex next. It writes the matching rest
     * coordinates into output[0..1] and returns the triangle index, or -1 if no triangle contains
     * the point. Degenerate or inverted triangles are skipped, and the 1e-8 tolerance lets points
     * on a shared edge match the first triangle found.
     */
    int hitUV(double x, double y, double[] output) {
        double centerXValue = centerX();
        double centerYValue = centerY();
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            double denominator = cross(centerXValue, centerYValue, this.x[i], this.y[i], this.x[next], this.y[next]);
            if (denominator <= 1e-7) continue;
            double beta = cross(x, y, this.x[i], this.y[i], this.x[next], this.y[next]) / denominator;
            double gamma = cross(centerXValue, centerYValue, x, y, this.x[next], this.y[next]) / denominator;
            double alpha = 1.0 - beta - gamma;
            // The negated comparison also rejects NaN weights.
            if (!(Math.min(beta, Math.min(gamma, alpha)) >= -1e-8)) continue;
            output[0] = beta * restCenterU + gamma * restU[i] + alpha * restU[next];
            output[1] = beta * restCenterV + gamma * restV[i] + alpha * restV[next];
            return i;
        }
        return -1;
    }

    /**
     * Inverse of hitUV: finds the rest-space triangle containing (u, v) and applies the same
     * weights to the current center and vertices.
     */
    boolean mapUV(double u, double v, double[] output) {
        double centerXValue = centerX();
        double centerYValue = centerY();
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            // The rest triangles are the construction-time world triangles divided by 4·radius²,
            // which the constructor already required to be positive.
            double denominator = cross(restCenterU, restCenterV, restU[i], restV[i], restU[next], restV[next]);
            double beta = cross(u, v, restU[i], restV[i], restU[next], restV[next]) / denominator;
            double gamma = cross(restCenterU, restCenterV, u, v, restU[next], restV[next]) / denominator;
            double alpha = 1.0 - beta - gamma;
            if (!(Math.min(beta, Math.min(gamma, alpha)) >= -1e-8)) continue;
            output[0] = beta * centerXValue + gamma * x[i] + alpha * x[next];
            output[1] = beta * centerYValue + gamma * y[i] + alpha * y[next];
            return true;
        }
        return false;
    }

    /**
     * Twice the signed area of triangle abc, positive when c lies counterclockwise of the
     * direction a→b.
     */
    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private static double length(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }
}
