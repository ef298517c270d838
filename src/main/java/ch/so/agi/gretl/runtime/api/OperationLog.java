package ch.so.agi.gretl.runtime.api;

import java.util.Map;

/** Structured log of a run. */
public interface OperationLog {
    /** Writes one event with its fields and an optional error. */
    void log(LogLevel level, String event, String message, Map<String, String> fields, Throwable error);
}
