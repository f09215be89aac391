/*
 * Parses a raw request and checks the URL, header lookup, body and behaviour after Destroy.
 */
package com.tencent.qlauncher.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void readsUrlHeadersAndContent() {
        HttpRequest request = new HttpRequest(("POST /files/a%20b?id=7&x=y HTTP/1.1\r\n"
            + "Host: 127.0.0.1\r\nX-Desk-Name:  main desk \r\n\r\n{\"a\":1}").getBytes(UTF_8));
        assertEquals("/files/a%20b?id=7&x=y", request.GetRequestUrl());
        // Lookup ignores case and trims the value's surrounding spaces.
        assertEquals("main desk", request.GetHeader("x-desk-NAME"));
        // A missing header gives an empty string, not null.
        assertEquals("", request.GetHeader("Cookie"));
        assertArrayEquals("{\"a\":1}".getBytes(UTF_8), request.GetContent());
        request.Destroy();
        // Destroy may be called twice, and afterwards the URL reads null.
        request.Destroy();
        assertNull(request.GetRequestUrl());

        HttpRequest noBody = new HttpRequest("GET / HTTP/1.1\r\nHost: a\r\n\r\n".getBytes(UTF_8));
        // With no body, GetContent gives an empty array rather than null.
        assertEquals(0, noBody.GetContent().length);
        noBody.Destroy();
    }
}
