/*
 * Allows at most one live transcript request at a time, and starts one only after at least
 * intervalBytes more audio has arrived since the last start; revision tokens make older requests
 * stale after a reset.
 */
package com.syrilix.gravitypet;

final class LiveTranscriptGate {
    private final int intervalBytes;
    private int lastBytes;
    private long revision;
    private boolean busy;

    LiveTranscriptGate(int intervalBytes) {
        this.intervalBytes = intervalBytes;
    }

    synchronized long begin(int totalBytes) {
        // -1 means no request should start.
        if (busy || totalBytes - lastBytes < intervalBytes) return -1L;
        lastBytes = totalBytes;
        busy = true;
        return ++revision;
    }

    synchronized boolean finish(long token) {
        if (!busy || token != revision) return false;
        busy = false;
        return true;
    }

    synchronized boolean current(long token) {
        return busy && token == revision;
    }

    synchronized void reset() {
        revision++;
        busy = false;
        lastBytes = 0;
    }
}
