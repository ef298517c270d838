package ch.so.agi.gretl.runtime.api;

import java.util.Locale;

/** What a run hands to an operation: cancellation, budget, log, progress and locale. */
public interface OperationContext {
    /** The run's cancellation token. */
    CancellationToken cancellation();
    /** The time the run has left. */
    Budget budget();
    /** The run's log. */
    OperationLog log();
    /** Reports how far the operation has got. */
    void progress(Progress progress);
    /** The locale messages are resolved in. */
    Locale locale();
    /** Remembers a value that must never be shown, and returns it. */
    String sensitive(String value);
}
