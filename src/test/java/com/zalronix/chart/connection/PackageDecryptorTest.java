/*
 * Checks that MIME-style Base64 text broken into lines is unwrapped by PackageDecryptor's private
 * unwrapPayload back to the exact JSON.
 */
package com.zalronix.chart.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** What a package's decrypted content unwraps to: JSON, GZIP, or Base64 holding either. */
class PackageDecryptorTest {

    @Test
    void base64ContentWrappedOverSeveralLinesUnwrapsToItsJson() throws Exception {
        String json = "{\"brokerName\":\"Demo Broker\",\"apiEndpoint\":\"http://localhost:8081\",\"wsEndpoint\":\"ws://localhost:8081/integration/ws\"}";
        // The MIME encoder puts CRLF between lines, so these bytes hold line breaks the unwrap
        // must skip.
        byte[] wrapped = Base64.getMimeEncoder().encode(json.getBytes(StandardCharsets.UTF_8)); // lines of 76 chars
        Method unwrap = PackageDecryptor.class.getDeclaredMethod("unwrapPayload", byte[].class);
        unwrap.setAccessible(true);
        // The cast to Object passes the array as the single argument rather than spreading it as
        // varargs; the null receiver fits a static method.
        assertEquals(json, new String((byte[]) unwrap.invoke(null, (Object) wrapped), StandardCharsets.UTF_8));
    }
}
