package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** One input of an operation: its contract, the converter of raw script values and the setter. */
public record InputField<R, V>(String name, String type, String description, boolean required,
        Optional<V> defaultValue, List<String> allowedValues, String example,
        Function<Object, V> converter, BiConsumer<ConfigBuilder<R>, V> setter) { }
