/*
 * Tests the runner end to end against a local HttpServer that records each request and answers by
 * path: 404 for /missing, a stalling chunked body for /stall, and the full DATA for any other
 * path. Most tests call ScriptRunner.run in process with captured out and err. Two tests start a
 * separate JVM, because cancellation needs a real shutdown hook and the example needs the temp
 * folder as working directory. Scripts are built from HttpDownload task blocks and checked by exit
 * code, files, recorded requests and printed lines.
 */
package ch.so.agi.gretl.runtime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.tasks.basic.HttpDownloadOperation;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunnerTest {
    /**
     * Sixteen characters repeated 1250 times give 20000 bytes, more than the 8192 the stall path
     * sends and the maxBytes of 10000 used below.
     */
    private static final byte[] DATA = "0123456789abcdef".repeat(1250).getBytes(UTF_8);

    private record Request(String method, String path, String body, Headers headers) { }

    @TempDir Path dir;
    private HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds the /stall handler until stopServer counts it down, capped by the handler's own
     * 30-second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path,
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8), exchange.getRequestHeaders()));
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/stall")) {
                    // Sends the headers and one chunk, then stalls until the test ends.
                    exchange.sendResponseHeaders(200, 0);
                    // The length 0 in the line above means chunked transfer, so the client
                    // receives this first chunk while the response stays open.
                    body.write(DATA, 0, 8192);
                    body.flush();
                    release.await(30, TimeUnit.SECONDS);
                } else {
                    exchange.sendResponseHeaders(200, DATA.length);
                    body.write(DATA);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @AfterEach void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds one task block with url and output as quoted strings plus any extra input lines;
     * output comes from the temp folder, so it is absolute.
     */
    private static String task(String name, String url, Path output, String... lines) {
        return "task('" + name + "', HttpDownload) {\n    url = '" + url + "'\n    output = '" + output + "'\n    "
                + String.join("\n    ", lines) + "\n}\n";
    }

    private int run(String script, String... options) throws IOException {
        Path file = dir.resolve("script.groovy");
        Files.writeString(file, script);
        String[] args = Stream.concat(Stream.of(options), Stream.of(file.toString())).toArray(String[]::new);
        // Autoflushing UTF-8 streams let the assertions read out and err as soon as run returns.
        return ScriptRunner.run(args, new PrintStream(out, true, UTF_8), new PrintStream(err, true, UTF_8));
    }

    /** Runs the script in its own JVM, in the temp folder, with out and err in the file "log". */
    private Process start(String script) throws IOException {
        Files.writeString(dir.resolve("script.groovy"), script);
        // Uses the test JVM's java binary and class path, runs in the temp folder, and merges err
        // into out in the "log" file that read returns.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ScriptRunner.class.getName(), "script.groovy")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile())
                .start();
    }

    private boolean partFileLeft() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // A leftover .part file in the temp folder means a download did not clean up after
            // itself.
            return files.anyMatch(p -> p.getFileName().toString().endsWith(".part"));
        }
    }

    @Test void runsTasksInScriptOrderAndPrintsTheirOutputs() throws Exception {
        Path first = dir.resolve("a.bin");
        Path second = dir.resolve("sub/b.bin");
        // Exit code 0 means both tasks finished; the second output lies in a subfolder that does
        // not exist beforehand.
        assertEquals(0, run(task("first", url("/a.bin"), first) + task("second", url("/b.bin"), second)));
        assertArrayEquals(DATA, Files.readAllBytes(first));
        assertArrayEquals(DATA, Files.readAllBytes(second));
        // The request order shows that the tasks ran one after another, in script order.
        assertEquals(List.of("/a.bin", "/b.bin"), requests.stream().map(Request::path).toList());
        String printed = out.toString(UTF_8);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(DATA));
        for (String line : List.of("first.file = " + first, "first.status = 200", "first.bytes = " + DATA.length,
                "first.sha256 = " + sha256, "second.file = " + second, "second.sha256 = " + sha256)) {
            assertTrue(printed.contains(line), line);
        }
        // Log events reach err as level, event, message and fields on one line.
        assertTrue(err.toString(UTF_8).contains("INFO gretl.http.download"));
    }

    @Test void theTypesExampleRunsAsWrittenWithALocalUrl() throws Exception {
        // The type's example runs as published, with only its URL pointed at the local server, and
        // its output is expected as data.zip in the temp folder.
        String example = HttpDownloadOperation.type().example().replace("https://example.invalid/data.zip", url("/data.zip"));
        Process process = start(example);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), () -> read("log"));
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("data.zip")));
    }

    @Test void cancellingTheRunStopsTheDownloadAndDeletesThePartFile() throws Exception {
        Process process = start(task("download", url("/stall"), dir.resolve("stall.bin")));
        // The first chunk's progress line shows the download waits on the stalled body.
        for (int i = 0; i < 600 && !read("log").contains("PROGRESS"); i++) Thread.sleep(50);
        assertTrue(partFileLeft(), () -> read("log"));
        // SIGTERM runs the same shutdown hook as Ctrl-C.
        process.destroy();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // After the process exits, neither the part file nor the target may remain, and the log
        // must show the task failure that wraps the token's "cancelled" message.
        assertFalse(partFileLeft());
        assertFalse(Files.exists(dir.resolve("stall.bin")));
        assertTrue(read("log").contains("download failed: cancelled"), () -> read("log"));
    }

    private String read(String name) {
        try {
            return Files.readString(dir.resolve(name));
        } catch (IOException ex) {
            // Returning the exception text lets read serve as an assertion message even before the
            // log file exists.
            return ex.toString();
        }
    }

    @Test void postSendsBodyAndHeadersAndNeverShowsTheSecret() throws Exception {
        String script = task("token", url("/token"), dir.resolve("token.json"), "method = 'post'",
                "bodyText = 'grant_type=client_credentials'",
                "headers = ['Accept': 'application/json', 'Authorization': "
                        + "new ch.so.agi.gretl.runtime.api.SecretValue('Bearer s3cr3t')]")
                + "throw new IllegalStateException('token was Bearer s3cr3t')\n";
        // The script throws after the task with the secret in the message, so the run returns 1
        // even though the download succeeded, as token.json shows.
        assertEquals(1, run(script));
        Request request = requests.get(0);
        assertEquals("POST", request.method());
        assertEquals("grant_type=client_credentials", request.body());
        assertEquals("application/json", request.headers().getFirst("Accept"));
        assertEquals("Bearer s3cr3t", request.headers().getFirst("Authorization"));
        assertTrue(Files.exists(dir.resolve("token.json")));
        assertFalse(out.toString(UTF_8).contains("s3cr3t"));
        // The header reached the server unchanged, yet neither stream shows it: the failure line
        // goes through RunContext.print, which masks only values registered through sensitive.
        assertTrue(err.toString(UTF_8).contains("token was [REDACTED]"), err::toString);
        assertFalse(err.toString(UTF_8).contains("s3cr3t"));
    }

    private void assertFails(String expected, String script, String... options) throws IOException {
        // Clearing err first makes each check see only the output of its own run.
        err.reset();
        assertEquals(1, run(script, options));
        // TaskScript wraps each failure as name, "failed:", code and message, so with the task
        // name t the expected code follows "t failed: ".
        assertTrue(err.toString(UTF_8).contains("t failed: " + expected), err::toString);
        assertFalse(partFileLeft());
    }

    @Test void failedRequestsNameTheirCodeAndLeaveNoFile() throws Exception {
        Path target = dir.resolve("t.bin");
        int closedPort;
        // Binding and then closing a socket yields a loopback port with nothing listening, which
        // triggers the transport failure.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertFails("HTTP_STATUS", task("t", url("/missing"), target));
        // A maxBytes of 10000 is below the 20000 bytes of DATA.
        assertFails("HTTP_LIMIT", task("t", url("/big"), target, "maxBytes = 10000"));
        assertFails("HTTP_TRANSPORT", task("t", "http://127.0.0.1:" + closedPort + "/", target));
        // The server stalls after the headers; the last request to it, as it blocks the server.
        assertFails("HTTP_TIMEOUT", task("t", url("/stall"), target), "--timeout=PT3S");
        // A zero budget is already spent when the task starts, so this fails with a timeout.
        assertFails("HTTP_TIMEOUT", task("t", url("/late"), target), "--timeout=PT0S");
        assertFails("HTTP_HEADER_INVALID", task("t", url("/host"), target, "headers = ['Host': 'elsewhere']"));
        assertFails("method must be GET or POST", task("t", url("/put"), target, "method = 'PUT'"));
        assertFails("Unknown input: colour", task("t", url("/colour"), target, "colour = 'red'"));
        assertFalse(Files.exists(target));
        // Only these three requests reached the handler; every other case failed before the server
        // recorded an exchange.
        assertEquals(List.of("/missing", "/big", "/stall"), requests.stream().map(Request::path).toList());
    }

    @Test void anExistingTargetIsReplacedOnlyWithOverwriteAndOnlyWhenItIsARegularFile() throws Exception {
        Path target = dir.resolve("t.bin");
        Files.writeString(target, "old");
        assertFails("HTTP_TARGET_EXISTS", task("t", url("/t.bin"), target));
        assertEquals("old", Files.readString(target));
        assertEquals(0, run(task("t", url("/t.bin"), target, "overwrite = true")));
        assertArrayEquals(DATA, Files.readAllBytes(target));
        Path folder = Files.createDirectory(dir.resolve("folder"));
        // A directory is refused even when overwrite is true.
        assertFails("HTTP_TARGET_UNSAFE", task("t", url("/t.bin"), folder, "overwrite = true"));
    }

    @Test void badArgumentsPrintUsageAndReturnTwo() throws IOException {
        PrintStream stream = new PrintStream(err, true, UTF_8);
        // No arguments leave the script unset, a missing file fails the regular-file check, and an
        // unparsable duration fails Duration.parse.
        assertEquals(2, ScriptRunner.run(new String[0], stream, stream));
        assertEquals(2, ScriptRunner.run(new String[] {dir.resolve("none.groovy").toString()}, stream, stream));
        assertEquals(2, run("", "--timeout=soon"));
        assertTrue(err.toString(UTF_8).startsWith("usage: "));
    }
}
