/*
 * Tests HttpAdapter through the example echo adapter, running real servers on loopback via
 * Robolectric's Wi-Fi shadow and talking to them over plain sockets. Each adapter comes from
 * adapter(), which registers it so tearDown stops and destroys it even when an assertion fails.
 * start turns the address Start returns into a port. exchange writes raw request bytes and reads
 * exactly one response, so several exchanges can share one connection. RecordingAdapter turns
 * callbacks into queues and a latch, so tests wait with timeouts instead of assuming a callback
 * already ran.
 */
package com.tencent.qlauncher.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpAdapterTest {

    /** The example's adapter, recording connection ids, closes and heartbeats. */
    static class RecordingAdapter extends ExampleServer.EchoAdapter {
        /**
         * Filled by callbacks and read with timed polls, so a test waits for the callback to
         * arrive.
         */
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
        /**
         * A count of one means the first heartbeat opens the latch; later countDown calls on a
         * zero latch do nothing.
         */
        final CountDownLatch heartbeat = new CountDownLatch(1);

        @Override
        protected void OnHttpRequest(byte[] requestData, String connectionId) {
            requests.add(connectionId);
            // The id is queued before the parent sends the response, so it is already recorded
            // once the client has read its reply.
            super.OnHttpRequest(requestData, connectionId);
        }

        @Override
        protected void OnClose(String connectionId) {
            closed.add(connectionId);
        }

        @Override
        protected void LocalServerHeartbeat() {
            heartbeat.countDown();
        }
    }

    /**
     * Holds every adapter a test created, including ones whose Start failed, for tearDown.
     */
    private final List<HttpAdapter> adapters = new ArrayList<>();

    private RecordingAdapter adapter() {
        RecordingAdapter adapter = new RecordingAdapter();
        adapters.add(adapter);
        return adapter;
    }

    /** Starts the adapter on the Wi-Fi address 127.0.0.1 and gives the port it serves on. */
    private static int start(HttpAdapter adapter) throws Exception {
        String address = adapter.Start(ExampleServer.wifiContext("127.0.0.1"));
        // The message is the address itself, so a failure shows what Start returned.
        assertTrue(address, address.startsWith("127.0.0.1:"));
        return Integer.parseInt(address.substring("127.0.0.1:".length()));
    }

    /** Sends one request and reads the response's status line, headers and Content-Length body. */
    private static String exchange(Socket client, String request) throws IOException {
        client.getOutputStream().write(request.getBytes(UTF_8));
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time, so it stops exactly at the blank line and leaves the body
        // unread in the stream.
        for (int b; !head.toString(UTF_8).endsWith("\r\n\r\n"); head.write(b)) {
            // End of stream before the headers end means the server closed early.
            if ((b = in.read()) < 0) {
                throw new EOFException();
            }
        }
        String text = head.toString(UTF_8);
        // The body length comes from a header that must be spelled exactly like this;
        // "Content-Length: 30\r\n" gives 30.
        int start = text.indexOf("Content-Length: ") + "Content-Length: ".length();
        int length = Integer.parseInt(text.substring(start, text.indexOf('\r', start)));
        // readNBytes blocks until all length bytes arrive or the stream ends.
        return text + new String(in.readNBytes(length), UTF_8);
    }

    @After
    public void tearDown() {
        for (HttpAdapter adapter : adapters) {
            adapter.Stop();
            adapter.Destroy();
        }
    }

    @Test
    public void answersRequestsOnOneConnection() throws Exception {
        try (Socket client = new Socket("127.0.0.1", start(adapter()))) {
            // Content-Length 7 matches the seven characters of {"a":1}.
            String first = exchange(client, "POST /desk?id=1 HTTP/1.1\r\nHost: a\r\n"
                + "Content-Length: 7\r\n\r\n{\"a\":1}");
            assertTrue(first, first.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(first, first.endsWith("\r\n\r\nurl: /desk?id=1\ncontent: {\"a\":1}\n"));
            // A second exchange on the same socket checks that the connection stays open; with no
            // body the echoed content is empty.
            String second = exchange(client, "GET /second HTTP/1.1\r\nHost: a\r\n\r\n");
            assertTrue(second, second.endsWith("\r\n\r\nurl: /second\ncontent: \n"));
        }
    }

    @Test
    public void secondAdapterTakesNextPort() throws Exception {
        // The first adapter is still running when the second starts, and the second must serve on
        // the port one above it.
        assertEquals(start(adapter()) + 1, start(adapter()));
    }

    @Test
    public void givesEmptyAddressWithoutWifi() {
        // The application context has no Wi-Fi connection info set, so Start gives an empty
        // address.
        assertEquals("", adapter().Start(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void closesConnectionsBeatsAndStops() throws Exception {
        RecordingAdapter adapter = adapter();
        int port = start(adapter);
        Socket client = new Socket("127.0.0.1", port);
        exchange(client, "GET / HTTP/1.1\r\n\r\n");
        String id = adapter.requests.poll(5, TimeUnit.SECONDS);
        // Closes the connection from the server side, which must report it through OnClose with
        // the same id.
        adapter.closeConnect(id);
        assertEquals(id, adapter.closed.poll(5, TimeUnit.SECONDS));
        // -1 shows the client sees the socket closed.
        assertEquals(-1, client.getInputStream().read());
        assertTrue(adapter.heartbeat.await(5, TimeUnit.SECONDS));
        // isAlived reads 1 while serving and 0 after Stop.
        assertEquals(1, adapter.isAlived());

        adapter.Stop();
        assertEquals(0, adapter.isAlived());
        // A refused connection proves Stop closed the listening socket; connecting successfully
        // fails the test.
        try (Socket refused = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still accepts connections");
        } catch (ConnectException expected) {
        }
    }
}
