package com.syrilix.gravitypet;

/** Decides whether solved contacts of a physics frame are published. */
final class WorldFrameContactPolicy {
    private WorldFrameContactPolicy() {}

    /**
     * A frame with no completed substep has no solved contacts, so nothing is published.
     */
    static boolean shouldPublishSolvedContacts(int completedSubsteps) {
        return completedSubsteps > 0;
    }
}
