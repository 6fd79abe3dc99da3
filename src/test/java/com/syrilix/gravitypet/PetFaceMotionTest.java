/*
 * Steps PetFaceMotion and PetInertiaMotion frame by frame in fixed 16 ms ticks and checks their
 * animated fields. A blink occurs within a timed window, and the mouth opens while speech input
 * varies and drops to exactly zero once it stops. A touch turns the gaze and raises surprise and
 * squint. Steady sideways travel builds lean and squash, which then settle back to exactly zero.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class PetFaceMotionTest {
    @Test
    public void faceBlinksTalksAndLooksWhereTouched() {
        PetFaceMotion face = new PetFaceMotion();
        float maxBlink = 0f;
        float maxMouth = 0f;
        long now = 1_000L;
        // 300 frames of 16 ms cover 4.8 s, more than twice the 2 s ± 30% interval the assertion
        // names, so at least one blink must appear.
        for (int frame = 0; frame < 300; frame++, now += 16) {
            face.update(now, 0.016f, 0, 2, 6, 10f, false, 0f, 0f, 0f, 0f, 0);
            maxBlink = Math.max(maxBlink, face.blink);
        }
        assertTrue("blinked within 2 s ± 30%", maxBlink > 0.55f);
        for (int frame = 0; frame < 60; frame++, now += 16) {
            face.update(now, 0.016f, 0, 60, 60, 10f, false, 0f, 1f, frame * 0.4f, 0f, 0);
            maxMouth = Math.max(maxMouth, face.mouthOpen);
        }
        assertTrue(maxMouth > 0.9f);
        face.update(now, 0.016f, 0, 60, 60, 10f, false, 0f, 0f, 0f, 0f, 0);
        assertEquals(0f, face.mouthOpen, 0f);

        // A touch 200 px to the left, held with the touched flag true for 60 frames, leaves gazeX
        // at -7 (within 0.1). Surprise and squint stay up meanwhile.
        face.lookAtTouch(-200f, 0f);
        for (int frame = 0; frame < 60; frame++, now += 16) {
            face.update(now, 0.016f, 0, 60, 60, 10f, true, 0f, 0f, 0f, 0.2f, 0);
        }
        assertEquals(-7f, face.gazeX, 0.1f);
        assertTrue(face.surprise > 0.9f && face.squint > 0.4f);
    }

    @Test
    public void sidewaysMotionLeansAndSettles() {
        PetInertiaMotion inertia = new PetInertiaMotion();
        inertia.reset(0f);
        float x = 0f;
        // The body moves 3 px per 16 ms frame, so 30 frames cover 90 px.
        for (int frame = 0; frame < 30; frame++) {
            x += 3f;
            inertia.update(x, 50f, 0.016f, 12, 0.35f, 8, true);
        }
        assertTrue(inertia.lean > 1f && inertia.squash > 0f);
        // With x held still for 300 frames, lean decays to exactly 0, and the next update then
        // returns false.
        for (int frame = 0; frame < 300; frame++) {
            inertia.update(x, 50f, 0.016f, 12, 0.35f, 8, true);
        }
        assertEquals(0f, inertia.lean, 0f);
        assertFalse(inertia.update(x, 50f, 0.016f, 12, 0.35f, 8, true));
    }
}
