/*
 * Implements both the operation context and its log for one script run, so every task shares one
 * cancellation token and one time budget. Log events and progress reports become single text lines
 * written to the error stream through print. Before writing, print masks each value an operation
 * has passed to sensitive. The runner prints its own failure message through print as well, so
 * that message is masked too.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.Budget;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationLog;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The context of one run: one token and one budget for all tasks, log and progress on err. */
final class RunContext implements OperationContext, OperationLog {
    private final CancellationToken cancellation = new CancellationToken();
    /**
     * A concurrent set lets values be added while print iterates over it, since its iterators
     * never throw ConcurrentModificationException; registering the same value twice keeps one
     * entry.
     */
    private final Set<String> secrets = ConcurrentHashMap.newKeySet();
    private final Budget budget;
    private final PrintStream err;

    RunContext(Budget budget, PrintStream err) {
        this.budget = budget;
        this.err = err;
    }

    @Override public CancellationToken cancellation() { return cancellation; }
    @Override public Budget budget() { return budget; }
    @Override public OperationLog log() { return this; }
    @Override public Locale locale() { return Locale.getDefault(); }

    @Override public String sensitive(String value) {
        secrets.add(value);
        return value;
    }

    @Override public void progress(Progress progress) {
        print("PROGRESS " + progress.phase() + " " + progress.done()
                + (progress.total().isPresent() ? "/" + progress.total().getAsLong() : "") + " " + progress.unit());
    }

    @Override public void log(LogLevel level, String event, String message, Map<String, String> fields,
            Throwable error) {
        print(level + " " + event + " " + message + " " + fields + (error == null ? "" : ": " + error.getMessage()));
    }

    /** Writes one line on err with every remembered sensitive value replaced. */
    void print(String line) {
        for (String secret : secrets) {
            // An empty value is skipped because replacing "" would insert the marker between every
            // character of the line.
            if (!secret.isEmpty()) line = line.replace(secret, "[REDACTED]");
        }
        err.println(line);
    }
}
