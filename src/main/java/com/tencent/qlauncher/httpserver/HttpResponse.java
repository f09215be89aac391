/*
 * Builds an HTTP response in a native object held by an int handle: headers and content are set on
 * it, Encode returns the serialized bytes, and Destroy frees the native object.
 */
package com.tencent.qlauncher.httpserver;

import org.chromium.base.JNINamespace;

/** 
 * This class encapsulates the operations of HTTP RESPONSE
 */
@JNINamespace("adapter")
public class HttpResponse {

	/**
	 * Zero until nativeInit returns; Destroy skips the native call while it is zero.
	 */
	int nativeHttpResponse = 0;

	static {
		System.loadLibrary("httpserver");
	}

	public HttpResponse() {
		nativeHttpResponse = nativeInit();
	}

	public void Destroy() {
		if (nativeHttpResponse != 0) {
			nativeDestroy(nativeHttpResponse);
		}
	}

	public void SetHeader(String k, String v) {
		nativeSetHeader(nativeHttpResponse, k, v);
	}

	public void SetContent(byte[] content) {
		nativeSetContent(nativeHttpResponse, content);
	}

	public byte[] Encode() {
		return nativeEncode(nativeHttpResponse);
	}

	private native int nativeInit();

	private native void nativeDestroy(int httpResponseNativeAndroid);

	private native void nativeSetHeader(int httpResponseNativeAndroid, String k,
			String v);

	private native void nativeSetContent(int httpResponseNativeAndroid,
			byte[] content);

	private native byte[] nativeEncode(int httpResponseNativeAndroid);
}
