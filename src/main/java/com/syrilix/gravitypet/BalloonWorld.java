package com.syrilix.gravitypet;

final class BalloonWorld {
    double width;
    double floor;

    BalloonBody addNear(double x, double y, double radius, BalloonCage cage, double angle) {
        return null;
    }

    void remove(long id) {
    }

    void beginDrag(long id, double x, double y) {
    }

    void dragTo(double x, double y) {
    }

    void endDrag() {
    }
}
