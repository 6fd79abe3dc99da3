package com.syrilix.gravitypet;

/**
 * Selects the usable floor from a child PetView's layout edge.
 */
final class PetViewportFloor {
    private PetViewportFloor() {
    }

    /**
     * Only children exactly as tall as the container count. The floor can only move up, never
     * below 0, and non-finite edges are ignored.
     */
    static double include(double currentFloor, double containerBottom,
                          int childHeight, int containerHeight) {
        if (childHeight <= 0 || childHeight != containerHeight
                || !Double.isFinite(containerBottom)) {
            return currentFloor;
        }

        return Math.min(currentFloor, Math.max(0.0, containerBottom));
    }
}
