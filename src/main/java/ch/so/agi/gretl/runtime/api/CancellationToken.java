package ch.so.agi.gretl.runtime.api;

import java.util.concurrent.CancellationException;

/** Tells a running operation that its run was cancelled. */
public final class CancellationToken {
    private volatile boolean cancelled;

    /** Requests cancellation. */
    public void cancel() { cancelled = true; }

    /** Tells whether cancellation was requested. */
    public boolean isCancellationRequested() { return cancelled; }

    /** Throws CancellationException once cancellation was requested. */
    public void throwIfCancellationRequested() {
        if (cancelled) throw new CancellationException("cancelled");
    }
}
