/*
 * Builds a response and checks the exact bytes Encode produces.
 */
package com.tencent.qlauncher.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {

    @Test
    public void encodesStatusHeadersLengthAndBody() {
        HttpResponse response = new HttpResponse();
        response.SetHeader("Content-Type", "text/html");
        response.SetHeader("Connection", "keep-alive");
        // Setting a header again replaces its value but keeps its first position.
        response.SetHeader("Content-Type", "text/plain");
        response.SetContent("hello".getBytes(UTF_8));
        // Encode adds Content-Length from the five body bytes after the headers that were set.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: keep-alive\r\n"
            + "Content-Length: 5\r\n\r\nhello", new String(response.Encode(), UTF_8));
        response.Destroy();
    }
}
