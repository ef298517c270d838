package ch.so.agi.gretl.runtime.api;

/** Executes one operation request within the context of a run. */
public interface OperationHandler<R, T> {
    /** Runs the request and returns its result. */
    T execute(R request, OperationContext context) throws Exception;
}
