/*
 * The summon action always spawns the pet; a null action or the conversation, bubble and
 * conversation-button actions spawn it only when empty is true.
 */
package com.syrilix.gravitypet;

final class SummonRequestPolicy {
    static boolean shouldSpawn(String action, boolean empty) {
        return "com.syrilix.gravitypet.action.SUMMON_PET".equals(action)
                || empty && (action == null
                || "com.syrilix.gravitypet.action.START_CONVERSATION".equals(action)
                || "com.syrilix.gravitypet.action.SHOW_BUBBLE".equals(action)
                || "com.syrilix.gravitypet.action.SHOW_CONVERSATION_BUTTON".equals(action));
    }
}
