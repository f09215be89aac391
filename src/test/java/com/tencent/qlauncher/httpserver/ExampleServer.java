package com.tencent.qlauncher.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The example caller: serves HTTP on -Dexample.ip (default 127.0.0.1) for -Dexample.seconds
 * (default 60), answering each request with its URL and content. Robolectric stands in for
 * Android; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleServer {

    /** Answers every request with its URL and content, as text. */
    static class EchoAdapter extends HttpAdapter {
        @Override
        protected void OnHttpRequest(byte[] requestData, String connectionId) {
            HttpRequest request = new HttpRequest(requestData);
            HttpResponse response = new HttpResponse();
            response.SetHeader("Content-Type", "text/plain");
            response.SetContent(("url: " + request.GetRequestUrl() + "\ncontent: "
                + new String(request.GetContent(), UTF_8) + "\n").getBytes(UTF_8));
            SendHttpResponse(response.Encode(), connectionId);
            // The response is destroyed only after its encoded bytes are sent. The request is
            // destroyed last, once its URL and content are no longer read.
            response.Destroy();
            request.Destroy();
        }
    }

    /** Gives Robolectric's WifiManager a connection whose address is ip. */
    static Context wifiContext(String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Start takes its address from the Wi-Fi connection info. Without it, Start returns "", as
        // HttpAdapterTest shows.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
            .setConnectionInfo(info);
        return context;
    }

    @Test
    public void serve() throws Exception {
        HttpAdapter server = new EchoAdapter();
        System.out.println("serving on "
            + server.Start(wifiContext(System.getProperty("example.ip", "127.0.0.1"))));
        // example.seconds is read as whole seconds, so the default of 60 sleeps 60 000 ms.
        Thread.sleep(Long.getLong("example.seconds", 60) * 1000);
        // Stop comes before Destroy, in the same order as the tests' tearDown.
        server.Stop();
        server.Destroy();
    }
}
