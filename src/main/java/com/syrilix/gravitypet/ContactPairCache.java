/*
 * Rebuilds a flat capacity × capacity pair table after one body leaves. Each surviving pair keeps
 * its ContactImpulse, and every other slot receives a leftover object after it is reset.
 */
package com.syrilix.gravitypet;

/** Compacts the pair cache after one body is removed, resetting the freed entries. */
final class ContactPairCache {
    static void remove(ContactImpulse[] pairs, int capacity, int removed, int oldCount) {
        ContactImpulse[] next = new ContactImpulse[pairs.length];
        boolean[] reused = new boolean[pairs.length];
        int count = oldCount - 1;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                // Indices at or past removed shift down by one: with capacity 4 and removed 0, new
                // pair (0,1) reads old slot 1*4+2 = 6.
                int oldA = i < removed ? i : i + 1;
                int oldB = j < removed ? j : j + 1;
                int old = oldA * capacity + oldB;
                next[i * capacity + j] = pairs[old];
                reused[old] = true;
            }
        }
        int unused = 0;
        for (int i = 0; i < next.length; i++) {
            if (next[i] != null) continue;
            while (reused[unused]) unused++;
            ContactImpulse pair = pairs[unused++];
            // Resetting step means begin will not warm-start recycled entries.
            pair.step = -10L;
            pair.targetSpeed = pair.tangent = pair.normal = 0f;
            pair.omegaSquared = pair.effectiveInverseMass = 0f;
            pair.softPenetration = pair.penetration = 0f;
            next[i] = pair;
        }
        System.arraycopy(next, 0, pairs, 0, pairs.length);
    }
}
