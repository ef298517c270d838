/*
 * Holds the outcome of one completed download and rejects inconsistent values: file and finalUri
 * must be present, status must be 2xx, bytes must not be negative and sha256 must be exactly 64
 * lowercase hex digits, so an uppercase digest fails.
 */
package ch.so.agi.gretl.tasks.basic;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

public record HttpDownloadResult(Path file, URI finalUri, int status, long bytes, String sha256) {
    public HttpDownloadResult(Path file, URI finalUri, int status, long bytes, String sha256) {
        Objects.requireNonNull(file, "file"); Objects.requireNonNull(finalUri, "finalUri");
        if (status < 200 || status > 299) throw new IllegalArgumentException("status must be 2xx");
        if (bytes < 0) throw new IllegalArgumentException("bytes must not be negative");
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("sha256 must be lowercase hex");
        this.file = file; this.finalUri = finalUri; this.status = status; this.bytes = bytes; this.sha256 = sha256;
    }
}
