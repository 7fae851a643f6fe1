/*
 * Declares static native device functions (name, open, readiness, read, close) implemented in a
 * JNI library.
 */
package com.peltanex.inote;

public class inoteInterface {
	/**
	 * Runs once at class initialization, so the library loads before any native method here is
	 * called.
	 */
	static
	{
		System.loadLibrary("inote_jni");	/* 참고사항 ::libinote_jni.so 형태로 변경 후 애플리케이션에 로드 */
	}
	
	public static native String getDeviceName();
	public static native int readDataNative(byte[] data);
	public static native int openDeviceNative();
	public static native void closeDeviceNative();
	public static native int isDeviceReadyNative();
	
}
