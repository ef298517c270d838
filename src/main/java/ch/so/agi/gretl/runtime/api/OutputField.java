package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** One output of an operation and how it is read from the result. */
public record OutputField<T, V>(String name, String type, String description, boolean sensitive,
        Function<T, V> getter) { }
