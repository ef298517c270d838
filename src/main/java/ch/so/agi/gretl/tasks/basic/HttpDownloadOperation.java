/*
 * Declares the HttpDownload operation and runs it. type() publishes the input fields, each paired
 * with one of the static checks below and a builder setter, and the output fields read from
 * HttpDownloadResult. HttpDownloadBuilder.build() turns the staged values into an
 * HttpDownloadRequest, and HttpDownloadHandler executes it. The handler checks the target, builds
 * a client that never follows redirects and whose timeouts come from the run budget, and streams a
 * 2xx body into a hidden temporary file beside the target. While streaming it counts bytes against
 * maxBytes and hashes them with SHA-256, then moves the file into place. A watchdog closes the
 * body on cancellation or when the budget is spent, and failures delete the temporary file.
 */
package ch.so.agi.gretl.tasks.basic;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Downloads one byte stream with a strict HTTP status, timeout and size limit. */
public final class HttpDownloadOperation {
    /** Stable public operation identifier. */
    public static final String ID = "gretl.http-download";
    /** DSL symbol scripts use to resolve this operation. */
    public static final String SYMBOL = "HttpDownload";
    /** Default maximum download size of one GiB. */
    public static final long DEFAULT_MAX_BYTES = 1024L * 1024L * 1024L;

    /**
     * The class only holds static members and nested types, so it is never instantiated.
     */
    private HttpDownloadOperation() { }

    /** Describes the public contract of the operation: inputs, outputs and example. */
    public static OperationType<HttpDownloadRequest, HttpDownloadResult> type() {
        // Each field gets a static check from this class and a lambda that casts the generic
        // builder to HttpDownloadBuilder; the cast matches the HttpDownloadBuilder::new factory
        // passed to OperationType below.
        InputField<HttpDownloadRequest, URI> url = new InputField<>("url", "uri",
                "Absolute HTTP/HTTPS URL", true, Optional.empty(),
                List.of("http", "https"), "url = 'https://example.invalid/data.zip'",
                HttpDownloadOperation::uri, (b, v) -> ((HttpDownloadBuilder) b).setUrl(v));
        InputField<HttpDownloadRequest, Path> output = new InputField<>("output", "path",
                "Target file for the completed download", true, Optional.empty(), List.of(),
                "output = workPath('data.zip')", HttpDownloadOperation::path,
                (b, v) -> ((HttpDownloadBuilder) b).setOutput(v));
        // Defaults to false, and bool() accepts only a real Boolean, so text such as 'true' or the
        // number 1 is rejected.
        InputField<HttpDownloadRequest, Boolean> overwrite = new InputField<>("overwrite", "boolean",
                "Replace an existing target file after a successful download", false,
                Optional.of(false), List.of(), "overwrite = true", HttpDownloadOperation::bool,
                (b, v) -> ((HttpDownloadBuilder) b).setOverwrite(v));
        // The method() check upper-cases the value, so 'post' is accepted and stored as POST.
        InputField<HttpDownloadRequest, String> method = new InputField<>("method", "text",
                "GET oder POST", false, Optional.of("GET"), List.of("GET", "POST"),
                "method = 'GET'", HttpDownloadOperation::method,
                (b, v) -> ((HttpDownloadBuilder) b).setMethod(v));
        // Secret header values stay wrapped in SecretValue until the request is built.
        InputField<HttpDownloadRequest, Map<String, HeaderValue>> headers = new InputField<>("headers",
                "map", "HTTP headers; values as text or SecretValue", false, Optional.of(Map.of()),
                List.of(), "headers = ['Accept': 'application/zip']", HttpDownloadOperation::headers,
                (b, v) -> ((HttpDownloadBuilder) b).setHeaders(v));
        // Has no default; build() rejects it together with GET, while POST without it sends an
        // empty body.
        InputField<HttpDownloadRequest, String> bodyText = new InputField<>("bodyText", "text",
                "Optionaler UTF-8-Body nur fuer POST", false, Optional.empty(), List.of(),
                "bodyText = 'grant_type=client_credentials'", HttpDownloadOperation::text,
                (b, v) -> ((HttpDownloadBuilder) b).setBodyText(v));
        // Defaults to DEFAULT_MAX_BYTES, which is 1024 * 1024 * 1024 = 1073741824 bytes.
        InputField<HttpDownloadRequest, Long> maxBytes = new InputField<>("maxBytes", "integer",
                "Maximum number of bytes read", false, Optional.of(DEFAULT_MAX_BYTES), List.of(),
                "maxBytes = 1048576L", HttpDownloadOperation::positiveLong,
                (b, v) -> ((HttpDownloadBuilder) b).setMaxBytes(v));

        // Each output is read from the matching HttpDownloadResult accessor.
        OutputField<HttpDownloadResult, Path> file = Fields.output("file", "path", "Completed file",
                false, HttpDownloadResult::file);
        OutputField<HttpDownloadResult, URI> finalUri = Fields.output("finalUri", "uri",
                "URI actually requested", false, HttpDownloadResult::finalUri);
        OutputField<HttpDownloadResult, Integer> status = Fields.output("status", "integer",
                "HTTP status", false, HttpDownloadResult::status);
        OutputField<HttpDownloadResult, Long> bytes = Fields.output("bytes", "integer",
                "Bytes actually read", false, HttpDownloadResult::bytes);
        OutputField<HttpDownloadResult, String> sha256 = Fields.output("sha256", "text",
                "SHA-256 of the file", false, HttpDownloadResult::sha256);

        // The closing text block is the usage example and sets only the two required inputs, url
        // and output.
        return new OperationType<>(ID, SYMBOL, "Download a file over HTTP",
                HttpDownloadRequest.class, HttpDownloadResult.class, HttpDownloadBuilder::new,
                HttpDownloadHandler::new, List.of(url, output, overwrite, method, headers,
                        bodyText, maxBytes),
                List.of(file, finalUri, status, bytes, sha256), """
                task('download', HttpDownload) {
                    url = 'https://example.invalid/data.zip'
                    output = workPath('data.zip')
                }
                """);
    }

    /**
     * Only a Boolean instance passes; a null value or any other type throws.
     */
    private static Boolean bool(Object v) {
        if (v instanceof Boolean b) return b;
        throw new IllegalArgumentException("overwrite must be true or false");
    }

    /**
     * The catch also covers the third branch, so a value of the wrong type is rethrown as 'url is
     * not a valid URI' with the original exception as its cause, just like a URI.create failure.
     */
    private static URI uri(Object v) {
        URI uri;
        try {
            if (v instanceof URI direct) uri = direct;
            else if (v instanceof CharSequence text) uri = URI.create(text.toString());
            else throw new IllegalArgumentException("url must be a URI or text");
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("url is not a valid URI", ex);
        }
        if (!uri.isAbsolute() || uri.getHost() == null
                || (!uri.getScheme().equalsIgnoreCase("http")
                        && !uri.getScheme().equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("url must be an absolute HTTP/HTTPS address");
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException("url darf keine Userinfo enthalten");
        }
        return uri;
    }

    /**
     * Path.of may throw its own InvalidPathException, which is not rewrapped here.
     */
    private static Path path(Object v) {
        Path path;
        if (v instanceof Path direct) path = direct;
        else if (v instanceof CharSequence text) path = Path.of(text.toString());
        else throw new IllegalArgumentException("Path must be a Path or text");
        // Path.of("") has an empty string form, so an empty or whitespace-only text ends here.
        if (path.toString().isBlank()) throw new IllegalArgumentException("Path must not be blank");
        // Removes '.' and resolvable '..' segments, e.g. out/./a/../data.zip becomes out/data.zip.
        return path.normalize();
    }

    private static String method(Object v) {
        if (!(v instanceof CharSequence text)) {
            throw new IllegalArgumentException("method must be text");
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String method = text.toString().toUpperCase(Locale.ROOT);
        if (!method.equals("GET") && !method.equals("POST")) {
            throw new IllegalArgumentException("method must be GET or POST");
        }
        return method;
    }

    /**
     * Only CharSequence values pass; numbers are not converted to text.
     */
    private static String text(Object value) {
        if (value instanceof CharSequence text) return text.toString();
        throw new IllegalArgumentException("Textwert erwartet");
    }

    /**
     * Accepts the integral boxed types and text made only of digits; Double, BigInteger and signed
     * text such as '-5' fall through to the generic error.
     */
    private static Long positiveLong(Object v) {
        long result;
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            result = ((Number) v).longValue();
        } else if (v instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try {
                result = Long.parseLong(text.toString());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("maxBytes liegt ausserhalb des Long-Bereichs");
            }
        } else {
            throw new IllegalArgumentException("maxBytes must be a positive integer");
        }
        // Zero passes both branches above, e.g. 0 or '000', and is rejected here.
        if (result <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        return result;
    }

    /**
     * Returns the headers keyed by their original spelling after checking names, duplicates and
     * values.
     */
    private static Map<String, HeaderValue> headers(Object value) {
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("headers must be a map");
        }
        Map<String, HeaderValue> result = new LinkedHashMap<>();
        Map<String, String> seen = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (!(entry.getKey() instanceof CharSequence rawName)) {
                throw new IllegalArgumentException("Header name must be text");
            }
            String name = rawName.toString();
            // The pattern is the HTTP token character set, so spaces, colons and non-ASCII letters
            // are rejected.
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                throw new IllegalArgumentException("Ungueltiger HTTP-Headername: " + name);
            }
            // The lower-cased key only detects duplicates: 'Accept' followed by 'accept' makes
            // putIfAbsent return the earlier name, and the second entry throws.
            String normalized = name.toLowerCase(Locale.ROOT);
            if (seen.putIfAbsent(normalized, name) != null) {
                throw new IllegalArgumentException(
                        "Header " + name + " is duplicated (case-insensitive)");
            }
            Object entryValue = entry.getValue();
            HeaderValue headerValue;
            // A SecretValue is stored without revealing it; its content is checked only when
            // HttpRequest.Builder.header() sees it in the handler.
            if (entryValue instanceof SecretValue secret) {
                headerValue = new HeaderValue(name, null, secret);
            } else if (entryValue instanceof CharSequence text) {
                String actual = text.toString();
                // Rejects every character below 0x20, including tab, CR and LF, and DEL, so a
                // value cannot end one header line and start another.
                if (actual.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
                    throw new IllegalArgumentException("Header value for " + name
                            + " contains control characters");
                }
                headerValue = new HeaderValue(name, actual, null);
            } else {
                throw new IllegalArgumentException(
                        "Header value for " + name + " must be text or SecretValue");
            }
            result.put(name, headerValue);
        }
        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(result);
    }

    /** One HTTP header value, either plain text or a secret. */
    public record HeaderValue(String name, String text, SecretValue secret) {
        /** Tells whether the value is a secret. */
        public boolean isSecret() { return secret != null; }

        /** Makes the sensitive value available only at the moment it is used. */
        public String reveal(OperationContext context) {
            // The secret is revealed only at this call and passed through ctx.sensitive before the
            // handler hands it to the request builder.
            return secret == null ? text : context.sensitive(secret.reveal());
        }

        /** Renders the value without secrets. */
        @Override public String toString() {
            // Replaces the generated record toString, so logging a HeaderValue prints the name
            // with either its text or [REDACTED].
            return name + ": " + (secret == null ? text : "[REDACTED]");
        }
    }

    /** Normalized, typed configuration of one operation call. */
    public record HttpDownloadRequest(URI url, Path output, boolean overwrite, String method,
            Map<String, HeaderValue> headers, String bodyText, long maxBytes) {
        /** Checks the required values and copies the headers. */
        public HttpDownloadRequest {
            // bodyText may stay null; a null headers map makes Map.copyOf throw
            // NullPointerException.
            Objects.requireNonNull(url, "url");
            Objects.requireNonNull(output, "output");
            Objects.requireNonNull(method, "method");
            // The copy keeps later changes to the caller's map out of the request.
            headers = Map.copyOf(headers);
            // Repeats the positiveLong rule for requests created without the builder.
            if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        }
    }

    /** Builds or validates one Operation configuration. */
    public static final class HttpDownloadBuilder implements ConfigBuilder<HttpDownloadRequest> {
        /**
         * Starts at null, like output, until a setter runs; build() rejects either one if it is
         * still missing.
         */
        private URI url;
        private Path output;
        private boolean overwrite;
        /**
         * The initial values of method, headers and maxBytes match the InputField defaults, so an
         * unset field behaves like its default.
         */
        private String method = "GET";
        private Map<String, HeaderValue> headers = Map.of();
        private String bodyText;
        private long maxBytes = DEFAULT_MAX_BYTES;

        /** Stores the URL. */
        public void setUrl(URI value) { url = value; }
        /** Stores the output. */
        public void setOutput(Path value) { output = value; }
        /** Stores the overwrite flag. */
        public void setOverwrite(Boolean value) { overwrite = Boolean.TRUE.equals(value); }
        /** Stores the method. */
        public void setMethod(String value) { method = value; }
        /** Stores the headers. */
        public void setHeaders(Map<String, HeaderValue> value) { headers = value; }
        /** Stores the body text. */
        public void setBodyText(String value) { bodyText = value; }
        /** Stores the max bytes. */
        public void setMaxBytes(Long value) { maxBytes = value; }

        /** Creates the normalized request from the staged builder state. */
        @Override public HttpDownloadRequest build() {
            // url is passed through uri() again, so a URI given straight to setUrl still has to be
            // absolute HTTP/HTTPS with a host and no user info.
            if (url == null) throw new IllegalArgumentException("url is missing");
            url = uri(url);
            if (output == null) throw new IllegalArgumentException("output is missing");
            // Normalizes here as well, so setMethod("post") builds a POST request.
            method = HttpDownloadOperation.method(method);
            // A body is allowed only with POST; POST without bodyText is accepted.
            if (method.equals("GET") && bodyText != null) {
                throw new IllegalArgumentException("bodyText ist nur fuer POST zulaessig");
            }
            return new HttpDownloadRequest(url, output, overwrite, method, headers, bodyText, maxBytes);
        }
    }

    /**
     * Executes one validated request and returns the result or an HttpTaskException carrying a
     * code, status, byte count and phase.
     */
    static final class HttpDownloadHandler implements OperationHandler<HttpDownloadRequest, HttpDownloadResult> {
        @Override public HttpDownloadResult execute(HttpDownloadRequest r, OperationContext ctx)
                throws Exception {
            CancellationToken cancel = ctx.cancellation();
            // Checks cancellation before touching the file system.
            cancel.throwIfCancellationRequested();
            // A relative output resolves against the process's current directory.
            Path target = r.output().toAbsolutePath().normalize();
            // NOFOLLOW_LINKS makes even a dangling symlink count as existing, and with overwrite a
            // symlink or directory is not a regular file, so the download is refused before any
            // bytes are fetched. Status 0 and bytes 0 mark that no response exists yet.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!r.overwrite()) {
                    throw new HttpTaskException("HTTP_TARGET_EXISTS",
                            msg(ctx, "task.http.targetExists"), r.method(), r.url(),
                            0, 0L, "prepare", null);
                }
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new HttpTaskException("HTTP_TARGET_UNSAFE",
                            msg(ctx, "task.http.targetUnsafe"), r.method(), r.url(),
                            0, 0L, "prepare", null);
                }
            }
            // After toAbsolutePath the parent is null only for a root such as '/'.
            Path parent = target.getParent();
            if (parent == null) {
                throw new HttpTaskException("HTTP_TARGET_INVALID",
                        msg(ctx, "task.http.targetInvalid"), r.method(), r.url(), 0, 0L, "prepare", null);
            }
            // The parent must exist because the temporary file is created inside it.
            Files.createDirectories(parent);
            // Redirects are never followed, so a 3xx reply fails the status check and
            // response.uri() stays the requested URL.
            HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NEVER);
            // Without a budget no timeouts are set; an already spent budget fails at once as
            // HTTP_TIMEOUT in the connect phase.
            Duration remaining = ctx.budget().remaining().orElse(null);
            if (remaining != null) {
                if (remaining.isZero() || remaining.isNegative()) {
                    throw new HttpTaskException("HTTP_TIMEOUT", msg(ctx, "task.http.timeout"),
                            r.method(), r.url(), 0, 0L, "connect", null);
                }
                // The same remaining duration serves both as the connect timeout and as the
                // request timeout.
                clientBuilder.connectTimeout(remaining);
            }
            HttpClient client = clientBuilder.build();
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(r.url());
            if (remaining != null) requestBuilder.timeout(remaining);
            if (r.method().equals("POST")) {
                // A POST without bodyText sends an empty UTF-8 body.
                String body = r.bodyText() == null ? "" : r.bodyText();
                requestBuilder.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            } else {
                requestBuilder.GET();
            }
            HttpRequest request;
            try {
                // Secrets are revealed only inside this try; HttpRequest.Builder.header throws
                // IllegalArgumentException for invalid or restricted names or values, which
                // becomes HTTP_HEADER_INVALID.
                r.headers().forEach((name, value) -> requestBuilder.header(name, value.reveal(ctx)));
                request = requestBuilder.build();
            } catch (IllegalArgumentException ex) {
                throw new HttpTaskException("HTTP_HEADER_INVALID",
                        msg(ctx, "task.http.requestInvalid"), r.method(), r.url(),
                        0, 0L, "configuration", ex);
            }

            // The temporary name looks like .data.zip.<random>.part in the target's own folder, so
            // the final move is a rename within that folder.
            Path temp = Files.createTempFile(parent,
                    "." + target.getFileName() + ".", ".part");
            // Declared outside the try so each failure can report how many bytes were read.
            long bytes = 0L;
            try {
                HttpResponse<InputStream> response;
                try {
                    // With ofInputStream, send returns once the headers arrive and the body is
                    // read below. An HttpTimeoutException is an IOException, so it is reported as
                    // HTTP_TRANSPORT, and an interrupt re-sets the thread's interrupt flag.
                    response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
                } catch (IOException | InterruptedException ex) {
                    if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                    throw new HttpTaskException("HTTP_TRANSPORT", msg(ctx, "task.http.transport"),
                            r.method(), r.url(), 0, bytes, "connect", ex);
                }
                final int status = response.statusCode();
                // Any status outside 200..299 fails, including 1xx and 3xx; the body is closed
                // first so it is not left open.
                if (status < 200 || status > 299) {
                    response.body().close();
                    throw new HttpTaskException("HTTP_STATUS", msg(ctx, "task.http.status"),
                            r.method(), r.url(), status, bytes, "execute", null);
                }
                // A new digest per call, fed with the same chunks that are written to the file.
                MessageDigest digest = sha256();
                byte[] buffer = new byte[8192];
                // One MiB, the progress step tested in the loop.
                long progressInterval = 1024L * 1024L;
                // The request timeout ends with the headers, so a watchdog closes a stalled body once
                // the run is cancelled or its budget is spent.
                ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
                // Both streams are closed when this block ends, before the finally block stops the
                // watchdog.
                try (InputStream body = response.body();
                     OutputStream file = Files.newOutputStream(temp)) {
                    // Polls every 100 ms and does nothing while the run is neither cancelled nor
                    // spent; afterwards it closes the body, which makes a blocked read throw into
                    // the catch below.
                    watchdog.scheduleWithFixedDelay(() -> {
                        if (!cancel.isCancellationRequested() && !spent(ctx)) return;
                        try {
                            body.close();
                        } catch (IOException ignored) {
                            // The blocked read fails either way.
                        }
                    }, 100, 100, TimeUnit.MILLISECONDS);
                    while (true) {
                        cancel.throwIfCancellationRequested();
                        int read;
                        try {
                            // A read that fails is classified in order: cancellation first, then a
                            // spent budget as HTTP_TIMEOUT, and any other IOException goes to the
                            // outer catch as HTTP_IO.
                            read = body.read(buffer);
                        } catch (IOException ex) {
                            cancel.throwIfCancellationRequested();
                            if (spent(ctx)) {
                                throw new HttpTaskException("HTTP_TIMEOUT", msg(ctx, "task.http.timeout"),
                                        r.method(), r.url(), status, bytes, "execute", ex);
                            }
                            throw ex;
                        }
                        // A negative count means end of stream.
                        if (read < 0) break;
                        bytes += read;
                        // The limit is checked before writing, so the file never holds more than
                        // maxBytes, while a body of exactly maxBytes passes. With maxBytes 10000
                        // and two 8192-byte reads, bytes reaches 16384 and HTTP_LIMIT reports
                        // 16384.
                        if (bytes > r.maxBytes()) {
                            throw new HttpTaskException("HTTP_LIMIT", msg(ctx, "task.http.limit"),
                                    r.method(), r.url(), status, bytes, "execute", null);
                        }
                        file.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // With 8192-byte reads, the first chunk gives bytes == read. A step from
                        // 1044480 to 1052672 gives 1052672 % 1048576 = 4096 < 8192, so progress is
                        // reported. The total stays empty because the response length is not used.
                        if (bytes == read || bytes % progressInterval < read) {
                            // Report progress on the first chunk and whenever a MiB boundary is crossed.
                            ctx.progress(new Progress("download", bytes, OptionalLong.empty(), "bytes"));
                        }
                    }
                } finally {
                    // Runs on every exit from the read loop, so the watchdog thread never outlives
                    // the download.
                    watchdog.shutdownNow();
                }
                try {
                    // Runs only after the file stream is closed, so the target receives the
                    // complete content. A FileAlreadyExistsException here means the target
                    // appeared after the earlier existence check.
                    moveIntoPlace(temp, target, r.overwrite());
                } catch (FileAlreadyExistsException ex) {
                    throw new HttpTaskException("HTTP_TARGET_EXISTS",
                            msg(ctx, "task.http.targetCreated"), r.method(), r.url(),
                            status, bytes, "publish", ex);
                }
                // HexFormat.of() yields lowercase digits, which is the 64-character form
                // HttpDownloadResult requires.
                String sha = HexFormat.of().formatHex(digest.digest());
                // Logs only the scheme, host and port of the URL, plus the counts; no path, query
                // or header values.
                ctx.log().log(LogLevel.INFO, "gretl.http.download",
                        msg(ctx, "task.http.finished"), Map.of(
                        "http.method", r.method(),
                        "http.origin", HttpTaskException.origin(r.url()),
                        "http.status", Integer.toString(status),
                        "http.bytes", Long.toString(bytes),
                        "http.overwrite", Boolean.toString(r.overwrite())), null);
                // With redirects disabled, response.uri() is the URI that was sent.
                return new HttpDownloadResult(target, response.uri(), status, bytes, sha);
            } catch (HttpTaskException ex) {
                deleteQuietly(temp, ex);
                ctx.log().log(LogLevel.WARN, "gretl.http.failed",
                        msg(ctx, "task.http.failed"), Map.of(
                        "http.method", r.method(),
                        "http.origin", HttpTaskException.origin(r.url()),
                        "http.status", Integer.toString(ex.status()),
                        "http.bytes", Long.toString(ex.bytes()),
                        "http.phase", ex.phase()), ex);
                throw ex;
            } catch (IOException ex) {
                HttpTaskException e = new HttpTaskException("HTTP_IO",
                        msg(ctx, "task.http.io"), r.method(), r.url(), 0, bytes, "execute", ex);
                deleteQuietly(temp, e);
                throw e;
            } catch (RuntimeException ex) {
                deleteQuietly(temp, ex);
                throw ex;
            }
        }

        /**
         * An atomic move means readers never see a partial target. Without overwrite the plain move
         * is used, because an atomic move may replace a target created meanwhile; within one
         * folder it renames all the same. It is also used where the file system cannot move
         * atomically.
         */
        private static void moveIntoPlace(Path temp, Path target, boolean overwrite)
                throws IOException {
            StandardCopyOption[] options = overwrite
                    ? new StandardCopyOption[] { StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING }
                    : new StandardCopyOption[0];
            try {
                // Without options, Files.move throws FileAlreadyExistsException if the target
                // exists, and execute maps that to HTTP_TARGET_EXISTS.
                Files.move(temp, target, options);
            } catch (AtomicMoveNotSupportedException ex) {
                // The fallback keeps REPLACE_EXISTING only when overwrite is set.
                if (overwrite) {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(temp, target);
                }
            }
        }

        /** Tells whether the run has a budget and it is spent. */
        private static boolean spent(OperationContext ctx) {
            // A run without a budget is never counted as spent, so neither the watchdog nor a read
            // failure treats it as a timeout.
            return ctx.budget().remaining().map(d -> d.isZero() || d.isNegative()).orElse(false);
        }

        private static MessageDigest sha256() {
            try {
                // SHA-256 must be supported by every Java platform, so the IllegalStateException
                // path is not expected.
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 unavailable", e);
            }
        }

        private static void deleteQuietly(Path path, Throwable primary) {
            try {
                // A failed delete is attached to the primary exception as suppressed, so the
                // original failure stays the one thrown.
                Files.deleteIfExists(path);
            } catch (IOException cleanup) {
                primary.addSuppressed(cleanup);
            }
        }
    }

    /**
     * Looks up the message key in the context's locale and forwards any format arguments.
     */
    private static String msg(OperationContext ctx, String key, Object... args) {
        return Messages.format(ctx.locale(), key, args);
    }
}
