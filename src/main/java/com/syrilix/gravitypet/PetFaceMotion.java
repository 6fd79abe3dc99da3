package com.syrilix.gravitypet;

/** Blinks, gaze, squint, surprise and mouth of the drawn pet faces (gaze in face units). */
final class PetFaceMotion {
    private static final float GAZE = 7f;
    private static final long BLINK_MILLIS = 180L;

    float blink;
    float squint;
    float gazeX;
    float gazeY;
    float surprise;
    float mouthOpen;

    private float moveX;
    private float moveY;
    private float touchX;
    private float touchY;
    private boolean touchGaze;
    private float wanderX;
    private float wanderY;
    private long blinkAt;
    private long wanderAt;

    void lookAlong(float vx, float vy) {
        moveX = vx;
        moveY = vy;
    }

    void lookAtTouch(float dx, float dy) {
        float length = (float) Math.hypot(dx, dy);
        float scale = length < 1f ? 0f : Math.min(GAZE, length * 0.1f) / length;
        touchX = dx * scale;
        touchY = dy * scale;
        touchGaze = true;
    }

    void endTouchGaze() {
        touchGaze = false;
    }

    boolean update(long now, float dt, int faceSkinId, int blinkSeconds, int lookaroundSeconds,
                   float leanWeight, boolean touching, float napping, float talking, float phase,
                   float deformation, int dockSide) {
        if (blinkAt == 0L) blinkAt = now + jitter(blinkSeconds);
        if (now >= blinkAt + BLINK_MILLIS) blinkAt = now + jitter(blinkSeconds);
        float nextBlink = now < blinkAt ? 0f : (float) Math.sin(Math.PI * (now - blinkAt) / BLINK_MILLIS);

        if (now >= wanderAt) {
            wanderAt = now + jitter(lookaroundSeconds);
            boolean ahead = Math.random() < 0.3;
            wanderX = ahead ? 0f : (float) (Math.random() * 2 - 1) * GAZE * 0.7f;
            wanderY = ahead ? 0f : (float) (Math.random() * 2 - 1) * GAZE * 0.4f;
        }
        float weight = leanWeight * 0.25f;
        float targetX = wanderX;
        float targetY = wanderY;
        if (touchGaze) {
            targetX = touchX;
            targetY = touchY;
        } else if (dockSide != 0) {
            targetX = -dockSide * GAZE * 0.8f;
            targetY = 0f;
        } else if (Math.hypot(moveX, moveY) > 0.3) {
            targetX = clamp(moveX * weight, -GAZE, GAZE);
            targetY = clamp(moveY * weight, -GAZE, GAZE);
        }
        float follow = 1f - (float) Math.exp(-dt * 10f);
        float ease = 1f - (float) Math.exp(-dt * 8f);
        float nextGazeX = gazeX + (targetX - gazeX) * follow;
        float nextGazeY = gazeY + (targetY - gazeY) * follow;
        float nextSquint = squint + (Math.max(clamp(deformation * 2.5f, 0f, 0.8f), napping * 0.5f) - squint) * ease;
        float nextSurprise = surprise + ((touching ? 1f : 0f) - surprise) * ease;
        float nextMouth = clamp(talking * (0.5f + 0.5f * (float) Math.sin(phase)), 0f, 1f);

        boolean changed = Math.abs(nextBlink - blink) + Math.abs(nextGazeX - gazeX) + Math.abs(nextGazeY - gazeY)
                + Math.abs(nextSquint - squint) + Math.abs(nextSurprise - surprise)
                + Math.abs(nextMouth - mouthOpen) > 0.002f;
        blink = nextBlink;
        gazeX = nextGazeX;
        gazeY = nextGazeY;
        squint = nextSquint;
        surprise = nextSurprise;
        mouthOpen = nextMouth;
        return changed;
    }

    private static long jitter(int seconds) {
        return Math.round(seconds * 1000L * (0.7 + Math.random() * 0.6));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
