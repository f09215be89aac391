package com.tencent.qlauncher.httpserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * 本类是 Native Server的适配类. 
 * 创建一个对象后，call Start()，即可等待局域网 client 端的调用. 
 * 每次收到请求后，会回调 OnHttpRequest()
 * 调用 SendHttpResponse()，返回HTTP RESPONSE.
 * 某个连接关闭时，会回调 OnClose().
 * 所以上层收到OnHttpRequest() 之后，处理完成请务必调用SendHttpResponse()，
 * 以保证调用是各自独立，不互相影响的
 * 关闭server，请call Stop()
 * Class在GC之前，记得call Destroy() 释放Native Data Resource.
 */
@JNINamespace("adapter")
public class HttpAdapter {
    
    // used to store the C version pointer
    private int                nativeHttpAdapter  = 0;

    static {
        System.loadLibrary("httpserver");
    }

    /**
     * 探测WIFI IP and Port，启动Native 启动一个HTTP Server
     * @param context
     * @return WIFI IP and Port.
     */
    public String Start(Context context) { 

        // The native object is created once and reused across restarts; only Destroy() resets the
        // handle so a later Start() creates a new one.
        if (nativeHttpAdapter == 0) {
            nativeHttpAdapter = nativeInit();
        }

        // Holds "ip:port" of the last port tried, so if all five ports return 1 the caller still
        // gets the fifth address, not an empty string.
        String address = "";
        String wifiIp = GetWifiIp(context);
        // 获取IP失败，通常是没有开启无线网络.
        if (wifiIp == null || wifiIp.equals("")) {
            // An empty string signals no Wi-Fi address, so callers must check for it before using
            // the result as ip:port.
            return "";
        }

        // start server, nativeStart返回1时换下一个端口重试，最多尝试5个端口
        int port = 0;
        String cmd = "";
        // Tries ports 8080 through 8084. Port holds an offset 0..4 between rounds and is shifted
        // by 8080 only while building the command.
        while (true) {
            port = port + 8080;
            cmd = "tcp -h " + wifiIp + " -p " + port + " -t 60000";
            address = wifiIp + ":" + port;
            // Only a return of exactly 1 moves on to the next port; any other value ends the loop
            // and keeps the current port.
            if (nativeStart(nativeHttpAdapter, cmd) != 1) {
                break;
            }
            // Undo the 8080 shift and step to the next offset, e.g. 8081 becomes 1 and then 2,
            // which gives 8082 next round.
            port = port - 8080;
            port++;
            // Stops after offset 4, so at most five ports are attempted.
            if (port < 5) {
                continue;
            } else {
                break;
            }
        }
     
        return address;
    }
    
    /**
     * 停止Native Server
     */
    public void Stop() {
        if (nativeHttpAdapter != 0) {
        	nativeStop(nativeHttpAdapter);
        }        
    }
    
    /**
     * 释放native端分配的资源
     */
    public void Destroy() {
        // Zeroing the handle turns later Stop, SendHttpResponse and Destroy calls into no-ops
        // instead of passing a freed pointer to native code.
        if (nativeHttpAdapter != 0) {
    		nativeDestroy(nativeHttpAdapter);
        	nativeHttpAdapter = 0;
        }        
    }
    
    /**
     * 收到HTTP REQUEST回调本函数，调用者必须调用SendHttpResponse()，
     * 否则此HTTP REQUEST会超时.
     * @param requestData byte[]
     * @param connectionId 本次请求的唯一标识
     */
    @CalledByNative
    protected void HttpRequestResponse(byte[] requestData,
                                       String connectionId) {      
        // Runs on the native thread. The subclass must finish with SendHttpResponse for this
        // connectionId, or the request times out.
        OnHttpRequest(requestData, connectionId);        
    }
    
    @CalledByNative
    protected void HttpClose(String connectionId) {
    	// Native callback when a connection ends; after this the connectionId should not be
    	// answered.
    	OnClose(connectionId);
    }
    
    /**
     * 子类重载以处理JNI线程传过来的请求。
     * 重载的时候注意不要执行长时间占用CPU的操作，最好转抛到UI线程处理. 
     */
    protected void OnHttpRequest(byte[] requestData,
                                 String connectionId) {
    }
     
    /**
     * 某个连接关闭时，由HttpClose()回调.
     * @param connectionId
     */
    protected void OnClose(String connectionId) {
    }
    
    /**
     * 由native的引擎周期性调用，可以用来执行周期性的操作. 
     * 子类重载的时候注意不要执行长时间占用CPU的操作. 
     * 假如需要执行一些复杂的操作，最好的方法是转抛到UI线程. 
     */
    @CalledByNative
    protected void Heartbeat() {
    	LocalServerHeartbeat();
    }
    
    protected void LocalServerHeartbeat() {
    	//right now, we do nothing here.
    }
    
    /**
     * 必需调用的函数
     * @param responseData byte[]
     * @param connectionId
     */
    public void SendHttpResponse(byte[] responseData,
                                 String connectionId) {
        // Without an initialized native object the response is dropped and only logged, so the
        // client waits until it times out.
        if (nativeHttpAdapter != 0) {
            nativeSendHttpResponse(nativeHttpAdapter, responseData, connectionId);
        } else {
        	Log.e("HttpAdapter", "SendHttpResponse, HttpAdapter not initialize.");
        }
    }
    
    /**
     * 获取WIFI IP，失败时返回空字符串
     * @param context
     */
    protected String GetWifiIp(Context context) {

        String wifiIp = "";
        WifiManager wifiMgr = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            return "";
        }

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }

        int ipRaw = wifiInfo.getIpAddress();

        if (ipRaw != 0) {
            // getIpAddress packs the address with the first octet in the lowest byte, e.g.
            // 0x0101A8C0 gives 192.168.1.1.
            wifiIp = (ipRaw & 0xFF) + "." + ((ipRaw >> 8) & 0xFF) + "."
                + ((ipRaw >> 16) & 0xFF) + "." + ((ipRaw >> 24) & 0xFF);
        }

        return wifiIp;
    }
    
    /**
     * Check whether the native server is alive.
     */
    public int isAlived(){
        // The handle is passed even when it is 0, so calling this before Start or after Destroy
        // leaves the result to native code.
        return nativeIsAlive(nativeHttpAdapter);
    }
    
    /**
     * Close a special connect ASAP.
     * @param connectionId
     */
    protected void closeConnect(String connectionId)
    {
    	// The handle is not checked here, unlike in Stop and SendHttpResponse.
    	nativeDoClose(nativeHttpAdapter, connectionId);
    }
    
    /********************************* Native **************************************/
    private native int    nativeInit();
    private native void nativeDestroy(int httpAdapterNativeAndroid);

    private native int nativeStart(int httpAdapterNativeAndroid, String cmd);
    private native void nativeStop(int httpAdapterNativeAndroid);
    
    private native void nativeSendHttpResponse(int httpAdapterNativeAndroid,
    		byte[] responseData, String connectionId);
    private native void nativeDoClose(int httpAdapterNativeAndroid, String connectionId);
    
    private native int nativeIsAlive(int httpAdapterNativeAndroid);
}
