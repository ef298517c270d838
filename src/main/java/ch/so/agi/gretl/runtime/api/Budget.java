package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/** The time a run may take, counted to a deadline. */
public final class Budget {
    private final Instant deadline;

    private Budget(Instant deadline) { this.deadline = deadline; }

    /** A budget without a deadline. */
    public static Budget unlimited() { return new Budget(null); }

    /** A budget that ends the given duration from now. */
    public static Budget of(Duration duration) { return new Budget(Instant.now().plus(duration)); }

    /** The time left to the deadline, zero or negative once spent; empty when unlimited. */
    public Optional<Duration> remaining() {
        return deadline == null ? Optional.empty() : Optional.of(Duration.between(Instant.now(), deadline));
    }
}
