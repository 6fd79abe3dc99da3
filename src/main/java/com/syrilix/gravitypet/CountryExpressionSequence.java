/*
 * Picks an expression frame from a mood or sleep group, rotating through each group's list with a
 * per-group cursor and letting reaction strength override the pick.
 */
package com.syrilix.gravitypet;

/** Cycles through the expression frames of each mood group. */
final class CountryExpressionSequence {
    static final int[][] GROUPS = {
        {1,4,5,7,11,13,15,16,21,22,24,26,29,30},
        {17,20,31,32},{1,6,16,18},{6,14,23},{6,14,33},{10,12,26,30},
        {19,25,33},{8,27,28},{4,13,24}
    };
    private static final int[] CALM = {1,16,32};
    private final int[] cursor = new int[GROUPS.length];
    private int group = -1, selected = 1;
    private long next;

    private int pick(int groupIndex) {
        // Returns 23 about 8% of the time without advancing the cursor.
        if (groupIndex == 4 && Math.random() < .08) return 23;
        int[] frames = GROUPS[groupIndex];
        return frames[Math.floorMod(cursor[groupIndex]++, frames.length)];
    }

    int select(long now, int moodGroup, boolean sleeping, float reaction) {
        // Mood is clamped to 0..8, so 12 selects group 8.
        int selectedGroup = sleeping ? 7 : Math.max(0, Math.min(8, moodGroup));
        if (selectedGroup != group) {
            group = selectedGroup;
            if (group == 0) {
                selected = CALM[Math.floorMod(cursor[0]++, CALM.length)];
                next = Long.MAX_VALUE;
            } else {
                selected = pick(group);
                next = now + 6000L;
            }
        } else if (group == 7 && now >= next) {
            selected = pick(group);
            next = now + 6000L;
        }
        if (sleeping) return reaction > .45f ? 27 : selected;
        if (reaction > .55f) return 3;
        if (reaction > .2f) return 2;
        return selected;
    }
}
