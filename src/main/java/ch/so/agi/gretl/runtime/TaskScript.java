package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.io.PrintStream;
import java.nio.file.Path;

/** Base class of the scripts the runner evaluates: {@code task(name, Type) { input = value }}. */
public abstract class TaskScript extends Script {
    PrintStream out;
    RunContext context;

    /** Resolves a name against the folder the runner was started in. */
    public Path workPath(String name) {
        return Path.of("").toAbsolutePath().resolve(name);
    }

    /** Configures the operation from the block, executes it, prints its outputs and returns the result. */
    public <R, T> T task(String name, OperationType<R, T> type, Closure<?> body) {
        try {
            ConfigBuilder<R> builder = type.builderFactory().get();
            body.setDelegate(new Inputs<>(type, builder));
            body.setResolveStrategy(Closure.DELEGATE_FIRST);
            body.call();
            T result = type.handlerFactory().get().execute(builder.build(), context);
            for (OutputField<T, ?> field : type.outputs()) {
                out.println(name + "." + field.name() + " = "
                        + (field.sensitive() ? "[REDACTED]" : field.getter().apply(result)));
            }
            return result;
        } catch (Exception ex) {
            String reason = ex instanceof DiagnosticCarrier carrier
                    ? carrier.diagnostic().code() + " " + ex.getMessage() : ex.getMessage();
            throw new IllegalStateException(name + " failed: " + reason, ex);
        }
    }

    /** Takes each {@code name = value} of a task block through that input's converter and setter. */
    private static final class Inputs<R> extends GroovyObjectSupport {
        private final OperationType<R, ?> type;
        private final ConfigBuilder<R> builder;

        Inputs(OperationType<R, ?> type, ConfigBuilder<R> builder) {
            this.type = type;
            this.builder = builder;
        }

        @Override public void setProperty(String name, Object value) {
            InputField<R, ?> field = type.inputs().stream().filter(f -> f.name().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown input: " + name));
            set(field, value);
        }

        private <V> void set(InputField<R, V> field, Object value) {
            field.setter().accept(builder, field.converter().apply(value));
        }
    }
}
