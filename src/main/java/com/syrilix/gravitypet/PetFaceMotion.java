package com.syrilix.gravitypet;

final class PetFaceMotion {
    float blink;
    float squint;
    float gazeX;
    float gazeY;
    float surprise;
    float mouthOpen;

    void lookAlong(float vx, float vy) {
    }

    void lookAtTouch(float dx, float dy) {
    }

    void endTouchGaze() {
    }

    boolean update(long now, float dt, int faceSkinId, int blinkSeconds, int lookaroundSeconds,
                   float leanWeight, boolean touching, float napping, float talking, float phase,
                   float deformation, int dockSide) {
        return false;
    }
}
