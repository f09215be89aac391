/*
 * Wraps a native HTTP request object behind an int handle: the constructor hands the raw request
 * bytes to native code, and the getters read the URL, a header by key and the body through that
 * handle until Destroy releases it.
 */
package com.tencent.qlauncher.httpserver;

import org.chromium.base.JNINamespace;

/** 此类封装了HTTP REQUEST相关的所有操作. 
 */
@JNINamespace("adapter")
public class HttpRequest {
    
    /**
     * Handle returned by nativeInit; zero means no native object, which Destroy checks before
     * releasing.
     */
    int nativeHttpRequest = 0;

    static {
        System.loadLibrary("httpserver");
    }
    
    public HttpRequest(byte[] data) {        
        nativeHttpRequest = nativeInit(data);
    }
    
    public void Destroy() {
        if (nativeHttpRequest != 0) {
            nativeDestroy(nativeHttpRequest);
        }
    }
    
    public String GetRequestUrl() {
        return nativeGetRequestUrl(nativeHttpRequest);
    }
    
    public String GetHeader(String key) {
        return nativeGetHeader(nativeHttpRequest, key);
    }
    
    public byte[] GetContent() {
        return nativeGetContent(nativeHttpRequest);
    }

    private native int    nativeInit(byte[] data);
    private native void nativeDestroy(int httpRequestNativeAndroid);
    private native String nativeGetRequestUrl(int httpRequestNativeAndroid);
    private native String nativeGetHeader(int httpRequestNativeAndroid, String key);
    private native byte[] nativeGetContent(int httpRequestNativeAndroid);
}
