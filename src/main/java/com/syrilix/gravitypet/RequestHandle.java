/*
 * Lets another thread cancel a request: the worker registers its task future and HTTP connection,
 * and cancel stops both. The atomic flag makes later registrations cancel themselves.
 */
package com.syrilix.gravitypet;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cancels an in-flight network request by disconnecting the tracked connection
 * and cancelling its task.
 */
final class RequestHandle {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
    private volatile Future<?> future;

    void attach(Future<?> value) {
        future = value;
        // The flag is checked after the future is stored, so a cancel that ran earlier still
        // cancels this task.
        if (cancelled.get() && value != null) value.cancel(true);
    }

    void track(HttpURLConnection value) {
        connection.set(value);
        if (cancelled.get() && value != null) value.disconnect();
    }

    /**
     * An interrupt of the current thread also counts as cancelled.
     */
    boolean isCancelled() { return cancelled.get() || Thread.currentThread().isInterrupted(); }

    void cancel() {
        // Only the first call does any work. getAndSet then makes sure the connection is
        // disconnected at most once.
        if (!cancelled.compareAndSet(false, true)) return;
        HttpURLConnection active = connection.getAndSet(null);
        if (active != null) active.disconnect();
        Future<?> activeFuture = future;
        if (activeFuture != null) activeFuture.cancel(true);
    }

    /**
     * Clears only if this connection is still the tracked one, so a newer connection stays
     * tracked.
     */
    void clear(HttpURLConnection value) { connection.compareAndSet(value, null); }
}
