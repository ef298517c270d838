package ch.so.agi.gretl.runtime.api;

/** Severity of a log event. */
public enum LogLevel { INFO, WARN }
