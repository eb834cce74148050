/*
 * Loads the native library "opus_kaixin" once, when the class is first initialized, and keeps the
 * result in a static flag that isLoaded() reports. The native methods are declared here, and all
 * except the two create methods take a long handle. Those handles come from nativeCreateEncoder
 * and nativeCreateDecoder. Callers should check isLoaded() before any native call.
 */
package com.lanterel.app;

import android.util.Log;

/**
 * Opus 编解码器的 JNI 封装类。
 *
 * <p>类初始化时尝试加载本地库 <code>libopus_kaixin.so</code>。
 * 调用任何 native 方法前，应先通过 {@link #isLoaded()} 检查库是否加载成功。</p>
 */
public final class OpusNative {

    /**
     * 标记本地库是否成功加载。
     */
    private static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("opus_kaixin");
            libraryLoaded = true;
        } catch (Throwable e) {
            Log.e("OpusNative", "libopus_kaixin 加载失败: " + e, e);
            libraryLoaded = false;
        }
    }

    /**
     * 返回本地库是否已成功加载。
     *
     * @return {@code true} 表示本地库可用；{@code false} 表示加载失败。
     */
    public static boolean isLoaded() {
        return libraryLoaded;
    }

    public static native long nativeCreateEncoder(int channels, int sampleRate);

    public static native void nativeDestroyEncoder(long encoderHandle);

    public static native void nativeSetBitrate(long encoderHandle, int bitrate);

    public static native void nativeSetFEC(long encoderHandle, int lossPercent);

    public static native void nativeSetDTX(long encoderHandle, boolean enable);

    public static native byte[] nativeEncode(long encoderHandle, byte[] pcmBuffer);

    public static native long nativeCreateDecoder(int sampleRate);

    public static native void nativeDestroyDecoder(long decoderHandle);

    public static native byte[] nativeDecode(long decoderHandle, byte[] encodedFrame);

    public static native byte[] nativeDecodePLC(long decoderHandle);
}
