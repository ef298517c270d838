/*
 * Checks that the exception reduces a URL to scheme, host and port, dropping userinfo, path and
 * query, and that it exposes its code as the diagnostic code.
 */
package ch.so.agi.gretl.tasks.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

class HttpTaskExceptionTest {
    @Test void keepsOnlyTheOriginAndGivesTheCodeAsDiagnostic() {
        HttpTaskException ex = new HttpTaskException("HTTP_STATUS", "m", "GET",
                URI.create("https://user:pw@example.org:8443/a/b?token=x"), 404, 0L, "execute", null);
        assertEquals("https://example.org:8443", ex.origin());
        assertEquals("HTTP_STATUS", ex.diagnostic().code());
    }
}
