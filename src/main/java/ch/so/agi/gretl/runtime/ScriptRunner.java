/*
 * Parses the arguments into an optional time budget and exactly one readable script file. It then
 * evaluates the script with TaskScript as base class and each listed operation type bound as a
 * variable under its symbol. All tasks share one RunContext; the first exception ends the run with
 * exit code 1, and its message goes through the context, so registered secrets are masked. A
 * shutdown hook cancels the shared token and waits briefly, and it is removed once the run
 * returns.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.Budget;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.tasks.basic.HttpDownloadOperation;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import org.codehaus.groovy.control.CompilerConfiguration;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs a Groovy script whose tasks execute operations: {@code [--timeout=PT30S] script.groovy}. */
public final class ScriptRunner {
    /** The operation types scripts can use, each bound under its symbol. */
    static final List<OperationType<?, ?>> TYPES = List.of(HttpDownloadOperation.type());

    private ScriptRunner() { }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /** Runs the script named in the arguments; 0 on success, 1 on a failure, 2 on a usage error. */
    public static int run(String[] args, PrintStream out, PrintStream err) {
        Budget budget = Budget.unlimited();
        Path script = null;
        for (String arg : args) {
            if (arg.startsWith("--timeout=")) {
                try {
                    // The deadline is fixed here, while the arguments are parsed, so with PT30S
                    // all tasks of the script together get thirty seconds from this moment.
                    budget = Budget.of(Duration.parse(arg.substring("--timeout=".length())));
                } catch (DateTimeParseException ex) {
                    return usage(err);
                }
            } else if (arg.startsWith("-") || script != null) {
                return usage(err);
            } else {
                script = Path.of(arg);
            }
        }
        if (script == null || !Files.isRegularFile(script) || !Files.isReadable(script)) return usage(err);

        RunContext context = new RunContext(budget, err);
        CountDownLatch done = new CountDownLatch(1);
        // Ctrl-C cancels the run and gives the running task a few seconds to delete its part file.
        Thread hook = new Thread(() -> {
            context.cancellation().cancel();
            try {
                // The latch is counted down in the finally block below, so the hook waits until
                // run returns or five seconds pass, whichever comes first.
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            CompilerConfiguration config = new CompilerConfiguration();
            config.setScriptBaseClass(TaskScript.class.getName());
            config.setSourceEncoding("UTF-8");
            Binding binding = new Binding();
            TYPES.forEach(type -> binding.setVariable(type.symbol(), type));
            TaskScript parsed = (TaskScript) new GroovyShell(ScriptRunner.class.getClassLoader(), binding, config)
                    .parse(script.toFile());
            // Both fields must be set before run, because task reads out and context when a task
            // block executes.
            parsed.out = out;
            parsed.context = context;
            parsed.run();
            return 0;
        } catch (Exception ex) {
            // String.valueOf prints "null" for an exception without a message instead of throwing.
            context.print(String.valueOf(ex.getMessage()));
            return 1;
        } finally {
            done.countDown();
            try {
                // Removing a hook while the JVM is shutting down throws IllegalStateException,
                // which is expected when Ctrl-C or SIGTERM started the hook.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException shuttingDown) {
                // The hook is running already.
            }
        }
    }

    private static int usage(PrintStream err) {
        err.println("usage: java -jar etl-runtime.jar [--timeout=<ISO-8601 duration, e.g. PT30S>] <script.groovy>");
        return 2;
    }
}
