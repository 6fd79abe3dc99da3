package com.syrilix.gravitypet;

final class PetInertiaMotion {
    float squash;
    float lean;

    boolean update(float x, float radius, float dt, int p24, float p25, int p26, boolean active) {
        return false;
    }

    void reset(float x) {
    }

    static float speech(float phase) {
        return (float) Math.sin(phase);
    }

    static float walk(float phase) {
        return (float) Math.abs(Math.sin(phase));
    }
}
