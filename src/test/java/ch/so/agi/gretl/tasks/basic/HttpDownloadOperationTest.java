/*
 * Checks the HttpDownload type's input converters and builder directly, without a run. Each
 * converter is looked up by input name and must either turn a script value into a typed one or
 * throw IllegalArgumentException. The last test scans the operation's source for message keys and
 * resolves each one in German.
 */
package ch.so.agi.gretl.tasks.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.SecretValue;
import ch.so.agi.gretl.tasks.basic.HttpDownloadOperation.HeaderValue;
import ch.so.agi.gretl.tasks.basic.HttpDownloadOperation.HttpDownloadBuilder;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class HttpDownloadOperationTest {
    private static Object convert(String input, Object value) {
        // An input name that does not exist ends in NoSuchElementException from orElseThrow, not
        // in the IllegalArgumentException that rejected expects.
        return HttpDownloadOperation.type().inputs().stream().filter(f -> f.name().equals(input))
                .findFirst().orElseThrow().converter().apply(value);
    }

    private static void rejected(String input, Object value) {
        assertThrows(IllegalArgumentException.class, () -> convert(input, value), input + " = " + value);
    }

    @Test void urlMustBeAbsoluteHttpWithoutUserinfo() {
        assertEquals(URI.create("https://example.org/a"), convert("url", "https://example.org/a"));
        rejected("url", "ftp://example.org/a");
        rejected("url", "http://user:pw@example.org/a");
        rejected("url", "data.zip");
    }

    @Test void methodIsUpperCasedAndLimitedToGetAndPost() {
        assertEquals("POST", convert("method", "post"));
        rejected("method", "PUT");
    }

    @Test void headersRejectBadNamesDuplicatesAndControlCharactersAndHideSecrets() {
        // The two names differ only in case, so they count as duplicates.
        rejected("headers", Map.of("Accept", "a", "accept", "b"));
        // A CR LF inside a value would start a second header line.
        rejected("headers", Map.of("X-A", "a\r\nX-B: b"));
        rejected("headers", Map.of("Bad Name", "a"));
        Map<?, ?> headers = (Map<?, ?>) convert("headers", Map.of("Authorization", new SecretValue("s3cret")));
        HeaderValue value = (HeaderValue) headers.get("Authorization");
        assertTrue(value.isSecret());
        assertEquals("Authorization: [REDACTED]", value.toString());
        assertEquals("[REDACTED]", value.secret().toString());
    }

    @Test void maxBytesTakesPositiveIntegersAndDigitText() {
        // The 20-digit text is beyond Long.MAX_VALUE, which has 19 digits, and 1.5 is not an
        // integer.
        for (Object bad : List.of(0, -1, 1.5, "99999999999999999999")) rejected("maxBytes", bad);
        assertEquals(1024L, convert("maxBytes", "1024"));
    }

    @Test void overwriteTakesOnlyABooleanAndOutputIsNormalized() {
        // The text "true" is refused; only a Boolean is accepted.
        rejected("overwrite", "true");
        // Normalizing drops "." and cancels "tmp/..", which gives out/data.zip.
        assertEquals(Path.of("out/data.zip"), convert("output", "out/./tmp/../data.zip"));
        rejected("output", " ");
    }

    @Test void builderRequiresUrlAndOutputAndTakesABodyOnlyWithPost() {
        HttpDownloadBuilder builder = new HttpDownloadBuilder();
        builder.setOutput(Path.of("data.zip"));
        // With only an output set, build fails because the url is missing; the body then fails
        // because the method is still the default, and setting POST makes the request valid.
        assertThrows(IllegalArgumentException.class, builder::build);
        builder.setUrl(URI.create("http://example.org/data.zip"));
        builder.setBodyText("a=b");
        assertThrows(IllegalArgumentException.class, builder::build);
        builder.setMethod("POST");
        assertEquals("a=b", builder.build().bodyText());
        // Clearing output after a successful build shows that the check runs on every build.
        builder.setOutput(null);
        assertThrows(IllegalArgumentException.class, builder::build);
    }

    @Test void everyMessageKeyTheOperationUsesResolves() throws Exception {
        // The relative path requires the project folder as working directory.
        String source = Files.readString(Path.of("src/main/java/ch/so/agi/gretl/tasks/basic/HttpDownloadOperation.java"));
        List<String> keys = Pattern.compile("\"(task\\.http\\.\\w+)\"").matcher(source).results()
                .map(m -> m.group(1)).toList();
        assertFalse(keys.isEmpty());
        // ResourceBundle.getString throws MissingResourceException for a key the bundle lacks, so
        // a mistyped key fails here, as does an empty text.
        for (String key : keys) assertFalse(Messages.format(Locale.GERMAN, key).isBlank(), key);
    }
}
