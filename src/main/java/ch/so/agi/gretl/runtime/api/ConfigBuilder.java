package ch.so.agi.gretl.runtime.api;

/** Collects the inputs of one operation call and builds its typed request. */
public interface ConfigBuilder<R> {
    /** Checks the collected inputs and creates the request. */
    R build();
}
