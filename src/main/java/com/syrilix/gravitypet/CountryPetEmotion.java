/*
 * Tracks a pet's short-lived reaction. tap, release and impact each store one reaction code and an
 * expiry time, and state reports that code until it expires. update eases four float weights
 * toward whichever code is active. Only one reaction is held at a time, so a later event replaces
 * both the earlier code and its expiry. Dragging overrides everything with SURPRISED, which has no
 * weight of its own, so all four weights fade while dragging.
 */
package com.syrilix.gravitypet;

final class CountryPetEmotion {
    static final int CALM = 0;
    static final int HAPPY = 1;
    static final int SURPRISED = 2;
    static final int DIZZY = 3;
    static final int SQUEEZED = 4;
    static final int ATTENTIVE = 5;
    static final int SAD = 6;
    static final int ANNOYED = 7;
    private long lastImpact = -1000;
    private long lastPoke;
    private int pokes;
    private int reaction = CALM;
    private long until;
    float happy;
    float dizzy;
    float squeezed;
    float attentive;

    /**
     * Returns true for skins 2 and 3, 18 through 35, and 40 through 82, so skins such as 36 to 39
     * get false.
     */
    static boolean supports(int skin) {
        return skin == 2 || skin == 3
                || skin >= 18 && skin <= 35
                || skin >= 40 && skin <= 82;
    }
    void tap(long time, boolean voiceVisible) {
        if  (voiceVisible) { reaction = ATTENTIVE; until = time + 2600; return; }
        // Taps less than 1200 ms apart extend the streak, and a longer gap restarts it at 1, so
        // the fourth quick tap turns HAPPY into ANNOYED with a longer hold.
        pokes = time - lastPoke < 1200 ? pokes + 1 : 1;
        lastPoke = time;
        reaction = pokes > 3 ? ANNOYED : HAPPY;
        until = time + (pokes > 3 ? 2400 : 1800);
    }

    void release(long time, float speed) {
        reaction = speed > 900 ? DIZZY : HAPPY;
        until = time + (speed > 900 ? 2200 : 1400);
    }

    void impact(long time, float speed, float delta, float radius) {
        // The impact is ignored within 900 ms of the last accepted impact or 700 ms of a tap, or
        // when speed and delta fall below thresholds scaled by radius. For example, radius 20
        // needs speed of at least 120 and delta of at least 100.
        if (time - lastImpact < 900 || time - lastPoke < 700
                || speed < 6 * radius || delta < 5 * radius) return;
        lastImpact = time;
        reaction = SQUEEZED;
        until = time + 1600;
    }

    int state(long time, boolean dragging) {
        return dragging ? SURPRISED : time < until ? reaction : CALM;
    }

    boolean update(long time, float delta, boolean dragging) {
        int target = state(time, dragging);
        // Frame-rate independent easing: a delta of 0.0167 gives 1 - e^-0.2, about 0.18 of the
        // remaining gap per call. A negative delta is clamped so the weights stay put.
        float blend = 1f - (float) Math.exp(-Math.max(0f, delta) * 12f);
        float beforeHappy = happy;
        float beforeDizzy = dizzy;
        float beforeSqueezed = squeezed;
        float beforeAttentive = attentive;
        happy += ((target == HAPPY ? 1f : 0f) - happy) * blend;
        dizzy += ((target == DIZZY ? 1f : 0f) - dizzy) * blend;
        squeezed += ((target == SQUEEZED ? 1f : 0f) - squeezed) * blend;
        attentive += ((target == ATTENTIVE ? 1f : 0f) - attentive) * blend;
        // The result stays true while the summed change exceeds 1e-4, which tells callers when the
        // weights have settled.
        return Math.abs(beforeHappy - happy) + Math.abs(beforeDizzy - dizzy)
                + Math.abs(beforeSqueezed - squeezed)
                + Math.abs(beforeAttentive - attentive) > 1e-4f;
    }
}
