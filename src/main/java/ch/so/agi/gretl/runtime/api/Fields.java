/*
 * Builds OutputField records for operation types, passing each argument through unchanged; the
 * getter later reads the value from a result.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** Creates field descriptions. */
public final class Fields {
    private Fields() { }

    /** Describes one output. */
    public static <T, V> OutputField<T, V> output(String name, String type, String description,
            boolean sensitive, Function<T, V> getter) {
        return new OutputField<>(name, type, description, sensitive, getter);
    }
}
