package ch.so.agi.gretl.tasks.basic;

import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.DiagnosticInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/** HTTP task failure with a stable diagnostic code and request details. */
public final class HttpTaskException extends RuntimeException implements DiagnosticCarrier {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String method;
    private final String origin;
    /**
     * Status 0 means no HTTP response was received.
     */
    private final int status;
    private final long bytes;
    private final String phase;

    public HttpTaskException(String code, String message, String method, URI uri,
            int status, long bytes, String phase, Throwable cause) {
        super(message, cause);
        this.code = code; this.method = method;
        // Only the origin is kept, so path, query and userinfo never reach diagnostics or logs.
        this.origin = uri == null ? "?" : origin(uri);
        this.status = status; this.bytes = bytes; this.phase = phase;
    }

    /** Exposes the stable diagnostic code. */
    public String code() { return code; }
    /** Returns the stable diagnostic carried by the failure. */
    public DiagnosticInfo diagnostic() {
        // The diagnostic carries only the code; method, origin and status stay on the exception.
        return new DiagnosticInfo(code, Optional.empty(), Optional.empty(),
                List.of(), Optional.empty());
    }
    /** Exposes the request method. */
    public String method() { return method; }
    /** Exposes the request origin (scheme, host and port). */
    public String origin() { return origin; }
    /** Exposes the HTTP status. */
    public int status() { return status; }
    /** Exposes the number of transferred bytes. */
    public long bytes() { return bytes; }
    /** Exposes the processing phase. */
    public String phase() { return phase; }

    static String origin(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return "?";
        int port = uri.getPort();
        return uri.getScheme() + "://" + uri.getHost() + (port == -1 ? "" : ":" + port);
    }
}
