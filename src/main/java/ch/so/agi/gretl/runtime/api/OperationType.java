package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/** The public contract of an operation and the factories that run it. */
public record OperationType<R, T>(String id, String symbol, String description, Class<R> requestType,
        Class<T> resultType, Supplier<? extends ConfigBuilder<R>> builderFactory,
        Supplier<? extends OperationHandler<R, T>> handlerFactory, List<InputField<R, ?>> inputs,
        List<OutputField<T, ?>> outputs, String example) { }
