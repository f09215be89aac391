/*
 * Converts between binary payloads and JSON text for six record kinds (QubeDeskData,
 * QubeWallPaper, QubeVideoList, QubeAudioList, QubePictureList and QubeFileListInfo) by forwarding
 * every call to one native parser object. The constructor creates that object and stores its int
 * handle. Each Write...ToJson method passes bytes and returns a JSON string, and each
 * Parse...FromJson method passes a JSON string and returns bytes. All of them reuse the same
 * handle until Destroy releases it.
 */
package com.tencent.qlauncher.httpserver;

import org.chromium.base.JNINamespace;

/** 此类封装了Json和二进制反序列化相关的所有操作. 
 */
@JNINamespace("adapter")
public class ProtocolParser {

	/**
	 * Handle of the native parser, set by the constructor; every wrapper passes it as the first
	 * native argument, and Destroy calls native code only when it is nonzero.
	 */
	int nativeProtocolParser = 0;

	static {
		System.loadLibrary("httpserver");
	}

	public ProtocolParser() {
		nativeProtocolParser = nativeInit();
	}

	public void Destroy() {
		if (nativeProtocolParser != 0) {
			nativeDestroy(nativeProtocolParser);
		}
	}

	// QubeDeskData
	public String WriteQubeDeskDataToJson(final byte[] data) {
		// Binary desk data goes in and JSON text comes out; ParseQubeDeskDataFromJson runs the
		// reverse direction, and the other five kinds follow the same Write/Parse pattern.
		return nativeWriteQubeDeskDataToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubeDeskDataFromJson(String data) {
		return nativeParseQubeDeskDataFromJson(nativeProtocolParser, data);
	}

	// QubeWallPaper
	public String WriteQubeWallPaperToJson(final byte[] data) {
		return nativeWriteQubeWallPaperToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubeWallPaperFromJson(String data) {
		return nativeParseQubeWallPaperFromJson(nativeProtocolParser, data);
	}

	// QubeVideo
	public String WriteQubeVideoListToJson(final byte[] data) {
		return nativeWriteQubeVideoListToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubeVideoListFromJson(String data) {
		return nativeParseQubeVideoListFromJson(nativeProtocolParser, data);
	}

	// QubeAudio
	public String WriteQubeAudioListToJson(final byte[] data) {
		return nativeWriteQubeAudioListToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubeAudioListFromJson(String data) {
		return nativeParseQubeAudioListFromJson(nativeProtocolParser, data);
	}
	
	//QubePicture
	public String WriteQubePictureListToJson(final byte[] data) {
		return nativeWriteQubePictureListToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubePictureListFromJson(String data) {
		return nativeParseQubePictureListFromJson(nativeProtocolParser, data);
	}

	//QubeFileList
	public String WriteQubeFileListInfoToJson(final byte[] data) {
		return nativeWriteQubeFileListInfoToJson(nativeProtocolParser, data);
	}

	public byte[] ParseQubeFileListInfoFromJson(String data) {
		return nativeParseQubeFileListInfoFromJson(nativeProtocolParser, data);
	}	
	/********************************* Native **************************************/
	private native int nativeInit();

	/**
	 * Each native method below takes the handle from nativeProtocolParser first; the Parse
	 * variants map a JSON String to byte[], and the Write variants map byte[] to a String.
	 */
	private native void nativeDestroy(int protocolParserNativeAndroid);

	private native byte[] nativeParseQubeDeskDataFromJson(
			int protocolParserNativeAndroid, String data);

	private native String nativeWriteQubeDeskDataToJson(
			int protocolParserNativeAndroid, final byte[] data);

	private native byte[] nativeParseQubeWallPaperFromJson(
			int protocolParserNativeAndroid, String data);

	private native String nativeWriteQubeWallPaperToJson(
			int protocolParserNativeAndroid, final byte[] data);

	private native byte[] nativeParseQubeVideoListFromJson(
			int protocolParserNativeAndroid, String data);

	private native String nativeWriteQubeVideoListToJson(
			int protocolParserNativeAndroid, final byte[] data);

	private native byte[] nativeParseQubeAudioListFromJson(
			int protocolParserNativeAndroid, String data);

	private native String nativeWriteQubeAudioListToJson(
			int protocolParserNativeAndroid, final byte[] data);
	
	private native byte[] nativeParseQubePictureListFromJson(
			int protocolParserNativeAndroid, String data);
	
	private native String nativeWriteQubePictureListToJson(
			int protocolParserNativeAndroid, final byte[] data);
	
	private native byte[] nativeParseQubeFileListInfoFromJson(
			int protocolParserNativeAndroid, String data);
	
	private native String nativeWriteQubeFileListInfoToJson(
			int protocolParserNativeAndroid, final byte[] data);	
}
