package com.syrilix.gravitypet;

final class BalloonSweep {

    /**
     * Tests whether a point moving linearly from (beforeC, beforeS) to (afterC, afterS) meets,
     * at some time t in (0, 1], the segment whose endpoints move linearly from
     * (fixedAC, fixedAS) to (fixedBC, fixedBS) and from (movingCSine, movingSSine) to
     * (movingCCosine, movingSCosine). Collinearity of the point and the segment is a
     * quadratic in t; each root is then checked against the segment's extent.
     */
    static boolean crosses(double beforeC, double beforeS,
                           double afterC, double afterS,
                           double fixedAC, double fixedAS,
                           double fixedBC, double fixedBS,
                           double movingCSine, double movingSSine,
                           double movingCCosine, double movingSCosine) {
        if (Math.max(beforeC, afterC) < Math.min(Math.min(fixedAC, fixedBC),
                Math.min(movingCSine, movingCCosine)) - 1e-8
                || Math.min(beforeC, afterC) > Math.max(Math.max(fixedAC, fixedBC),
                Math.max(movingCSine, movingCCosine)) + 1e-8
                || Math.max(beforeS, afterS) < Math.min(Math.min(fixedAS, fixedBS),
                Math.min(movingSSine, movingSCosine)) - 1e-8
                || Math.min(beforeS, afterS) > Math.max(Math.max(fixedAS, fixedBS),
                Math.max(movingSSine, movingSCosine)) + 1e-8) {
            return false;
        }

        double fixedCCosine = movingCSine - fixedAC;
        double fixedCSine = movingSSine - fixedAS;
        double relativeCosine = movingCCosine - fixedBC - fixedCCosine;
        double relativeSine = movingSCosine - fixedBS - fixedCSine;
        double beforeCosine = beforeC - fixedAC;
        double beforeSine = beforeS - fixedAS;
        double minusAfterCosine = afterC - fixedBC - beforeCosine;
        double minusAfterSine = afterS - fixedBS - beforeSine;

        double quadratic = relativeCosine * minusAfterSine - relativeSine * minusAfterCosine;
        double linear = fixedCCosine * minusAfterSine - fixedCSine * minusAfterCosine
                + relativeCosine * beforeSine - relativeSine * beforeCosine;
        double constant = fixedCCosine * beforeSine - fixedCSine * beforeCosine;

        if (Math.abs(quadratic) < 1e-10) {
            if (Math.abs(linear) > 1e-10) {
                return hit(-constant / linear, beforeC, beforeS, afterC, afterS,
                        fixedAC, fixedAS, fixedBC, fixedBS,
                        movingCSine, movingSSine, movingCCosine, movingSCosine);
            }
            return Math.abs(constant) < 1e-10;
        }

        double discriminant = linear * linear - 4.0 * quadratic * constant;
        if (discriminant < -1e-10) {
            return false;
        }

        double root = Math.sqrt(Math.max(0.0, discriminant));
        double sign = linear >= 0.0 ? root : -root;
        double q = -0.5 * (linear + sign);

        if (Math.abs(q) < 1e-10) {
            return hit(-linear / (2.0 * quadratic), beforeC, beforeS, afterC, afterS,
                    fixedAC, fixedAS, fixedBC, fixedBS,
                    movingCSine, movingSSine, movingCCosine, movingSCosine);
        }

        return hit(q / quadratic, beforeC, beforeS, afterC, afterS,
                fixedAC, fixedAS, fixedBC, fixedBS,
                movingCSine, movingSSine, movingCCosine, movingSCosine)
                || hit(constant / q, beforeC, beforeS, afterC, afterS,
                fixedAC, fixedAS, fixedBC, fixedBS,
                movingCSine, movingSSine, movingCCosine, movingSCosine);
    }

    private static boolean hit(double t,
                               double beforeC, double beforeS,
                               double afterC, double afterS,
                               double fixedAC, double fixedAS,
                               double fixedBC, double fixedBS,
                               double movingCSine, double movingSSine,
                               double movingCCosine, double movingSCosine) {
        if (t <= 1e-8 || t > 1.00000001) {
            return false;
        }

        double movedC = beforeC + (afterC - beforeC) * t;
        double movedS = beforeS + (afterS - beforeS) * t;
        double fixedC = fixedAC + (fixedBC - fixedAC) * t;
        double fixedS = fixedAS + (fixedBS - fixedAS) * t;
        double f0C = movingCSine + (movingCCosine - movingCSine) * t;
        double f0S = movingSSine + (movingSCosine - movingSSine) * t;
        double fixedDC = f0C - fixedC;
        double fixedDS = f0S - fixedS;
        double denominator = fixedDC * fixedDC + fixedDS * fixedDS;
        if (denominator < 1e-12) {
            return false;
        }

        double onSegment = ((movedC - fixedC) * fixedDC + (movedS - fixedS) * fixedDS) / denominator;
        return onSegment >= -1e-8 && onSegment <= 1.00000001;
    }
}
