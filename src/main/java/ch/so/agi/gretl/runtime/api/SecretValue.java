package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** A value that is used but never shown. */
public final class SecretValue {
    private final String value;

    public SecretValue(String value) { this.value = Objects.requireNonNull(value, "value"); }

    /** Returns the plain value for the moment it is used. */
    public String reveal() { return value; }

    @Override public String toString() { return "[REDACTED]"; }
}
