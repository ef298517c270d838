package ch.so.agi.gretl.runtime.api;

/** A failure that carries a stable diagnostic. */
public interface DiagnosticCarrier {
    /** The diagnostic of the failure. */
    DiagnosticInfo diagnostic();
}
