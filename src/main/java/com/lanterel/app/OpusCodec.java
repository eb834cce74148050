/*
 * Encodes mono 48 kHz PCM into Opus packets and decodes them back, through one of two engines
 * picked at init time: native OpusNative handles when the library is loaded and both handles come
 * back nonzero, otherwise a started pair of MediaCodec instances. The nativeActive flag picks the
 * path in encode, decode, decodeLost, setBitrate and setFec; on the MediaCodec path bitrate and
 * FEC changes are ignored and decodeLost returns null. initDefault or initWithBitrate must run
 * first; before that, and after release, encode and decode return null.
 */
package com.lanterel.app;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Opus 编解码封装 — 双引擎：
 * 1) libopus 原生引擎（优先）：含 FEC / PLC / DTX / bitrate。
 * 2) MediaCodec 回落引擎：设备不带 .so / 加载失败时走系统 Opus，无 FEC/PLC。
 */
public class OpusCodec {

    /**
     * Both engines get SAMPLE_RATE; only the MediaCodec formats use CHANNELS.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;

    // 原生引擎 handle（0 表示未启用）
    private long encoderHandle = 0;
    private long decoderHandle = 0;
    /**
     * True only after both native handles were created nonzero; cleared by release and by
     * initMediaCodec.
     */
    private boolean nativeActive = false;

    // MediaCodec 引擎
    private MediaCodec encoder;
    private MediaCodec decoder;
    /**
     * Presentation time for the MediaCodec encoder, advanced 20000 µs per queued input, so each
     * input counts as one 20 ms frame: after three frames it is 60000.
     */
    private long encodeTimestampUs = 0;

    /**
     * True as soon as the native library is loaded; otherwise true only if some encoder lists
     * audio/opus. Decoders are not checked, and any failure of the query yields false.
     */
    public static boolean isOpusSupported() {
        if (OpusNative.isLoaded()) return true;
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (!info.isEncoder()) continue;
                // One codec failing getSupportedTypes is skipped without ending the scan.
                try {
                    for (String t : info.getSupportedTypes()) {
                        if (MediaFormat.MIMETYPE_AUDIO_OPUS.equals(t)) return true;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.w("OpusCodec", "查询编解码器失败: " + e.getMessage());
        }
        return false;
    }

    /**
     * 用默认比特率初始化编码器+解码器。
     * 内部优先尝试 libopus 原生引擎（带 FEC/PLC/DTX），失败再退回 MediaCodec。
     */
    public boolean initDefault() {
        // 40000 bps matches the fixed bitrate of the MediaCodec fallback.
        return initWithBitrate(40000);
    }

    /**
     * 带指定比特率初始化
     */
    public boolean initWithBitrate(int bitrate) {
        // 1) 尝试原生 libopus 引擎
        if (OpusNative.isLoaded()) {
            try {
                // The requested bitrate reaches only the native engine; the fallback always
                // configures 40000.
                encoderHandle = OpusNative.nativeCreateEncoder(SAMPLE_RATE, bitrate);
                decoderHandle = OpusNative.nativeCreateDecoder(SAMPLE_RATE);
                // Both handles are required; if only one was created, release() destroys it before
                // the fallback runs.
                if (encoderHandle != 0 && decoderHandle != 0) {
                    nativeActive = true;
                    // 默认开 DTX：静音段不发包省带宽
                    try { OpusNative.nativeSetDTX(encoderHandle, true); } catch (Throwable ignored) {}
                    Log.i("OpusCodec", "libopus 原生引擎启动 bitrate=" + bitrate);
                    return true;
                } else {
                    Log.w("OpusCodec", "libopus handle=0 enc=" + encoderHandle
                            + " dec=" + decoderHandle + "，回落 MediaCodec");
                    release();
                }
            } catch (Throwable e) {
                Log.w("OpusCodec", "libopus 启动失败，回落 MediaCodec: " + e);
                // Catching Throwable means a link error from a missing native symbol also falls
                // back to MediaCodec.
                release();
                encoderHandle = 0;
                decoderHandle = 0;
            }
        } else {
            Log.w("OpusCodec",
                    "libopus .so 加载失败（OpusNative.available=false），回落 MediaCodec");
        }
        // 2) 回落 MediaCodec
        return initMediaCodec();
    }

    /**
     * MediaCodec 引擎初始化
     */
    private boolean initMediaCodec() {
        try {
            MediaFormat encFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS);
            encFormat.setInteger(MediaFormat.KEY_BIT_RATE, 40000);
            // encode copies at most inBuf.remaining() bytes, so PCM larger than the input buffer
            // is truncated.
            encFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaFormat decFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS);
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            decoder.configure(decFormat, null, null, 0);
            decoder.start();
            // Cleared here so encode and decode take the MediaCodec path.
            nativeActive = false;
            Log.i("OpusCodec", "MediaCodec 引擎启动（无 FEC/PLC）");
            return true;
        } catch (Exception e) {
            Log.e("OpusCodec", "Opus 编解码器启动失败: " + e.getMessage());
            // Stops whichever codec was already started; the instance is then left with no engine.
            release();
            return false;
        }
    }

    /**
     * Opus → PCM 解码（正常包）。
     * null 表示无可用解码结果（或空包）。
     */
    public byte[] decode(byte[] opusData) {
        if (nativeActive) {
            // Only null is filtered on this path; an empty array still reaches the native decoder.
            if (opusData == null) return null;
            return OpusNative.nativeDecode(decoderHandle, opusData);
        }
        if (decoder == null || opusData == null || opusData.length == 0) return null;
        try {
            // 送一帧 opus
            int inIdx = decoder.dequeueInputBuffer(10000);
            if (inIdx >= 0) {
                ByteBuffer inBuf = decoder.getInputBuffer(inIdx);
                if (inBuf != null) {
                    ((Buffer) inBuf).clear();
                    inBuf.put(opusData);
                    // Every packet is queued with presentation time 0.
                    decoder.queueInputBuffer(inIdx, 0, opusData.length, 0, 0);
                }
            }
            // 读取解码结果
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Up to 6 dequeues of 10 ms each; format and buffer change events are skipped, and the
            // first "try again later" ends the call with null.
            for (int attempt = 0; attempt < 6; attempt++) {
                int outIdx = decoder.dequeueOutputBuffer(info, 10000);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) return null;
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue;
                if (outIdx >= 0) {
                    ByteBuffer outBuf = decoder.getOutputBuffer(outIdx);
                    byte[] pcm = null;
                    // An empty output buffer is released and the loop goes on to the next attempt.
                    if (outBuf != null && info.size > 0) {
                        ((Buffer) outBuf).position(info.offset);
                        ((Buffer) outBuf).limit(info.offset + info.size);
                        pcm = new byte[info.size];
                        outBuf.get(pcm);
                    }
                    // The buffer goes back to the codec before returning; pcm already holds a
                    // copy.
                    decoder.releaseOutputBuffer(outIdx, false);
                    if (pcm != null && pcm.length > 0) return pcm;
                }
            }
            return null;
        } catch (Exception e) {
            Log.w("OpusCodec", "decode: " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * 丢包补偿（仅 nativeActive 时生效；回落引擎返 null，调用方应自行填静音）。
     */
    public byte[] decodeLost() {
        if (nativeActive) {
            // Produces concealment PCM from decoder state alone; any native error yields null.
            try { return OpusNative.nativeDecodePLC(decoderHandle); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /** PCM → Opus 编码 */
    public byte[] encode(byte[] pcmData) {
        if (nativeActive) {
            // pcmData goes straight to native code; null handling there is up to OpusNative.
            return OpusNative.nativeEncode(encoderHandle, pcmData);
        }
        if (encoder == null) return null;
        try {
            int inIdx = encoder.dequeueInputBuffer(10000);
            if (inIdx >= 0) {
                ByteBuffer inBuf = encoder.getInputBuffer(inIdx);
                if (inBuf != null) {
                    ((Buffer) inBuf).clear();
                    // A null pcmData throws here, inside the try, and the call returns null.
                    int toCopy = Math.min(pcmData.length, inBuf.remaining());
                    inBuf.put(pcmData, 0, toCopy);
                    encoder.queueInputBuffer(inIdx, 0, toCopy, encodeTimestampUs, 0);
                    // Advanced only when an input buffer was actually queued.
                    encodeTimestampUs += 20000;
                }
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Four attempts of up to 10 ms each; output may lag input, so a null here does not
            // mean the frame was lost.
            for (int attempt = 0; attempt < 4; attempt++) {
                int outIdx = encoder.dequeueOutputBuffer(info, 10000);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) return null;
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue;
                if (outIdx >= 0) {
                    ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                    byte[] result = null;
                    if (outBuf != null && info.size > 0) {
                        ((Buffer) outBuf).position(info.offset);
                        ((Buffer) outBuf).limit(info.offset + info.size);
                        result = new byte[info.size];
                        outBuf.get(result);
                    }
                    encoder.releaseOutputBuffer(outIdx, false);
                    // An empty output buffer gives a null result and the loop keeps polling.
                    if (result != null) return result;
                }
            }
            return null;
        } catch (Exception e) {
            Log.w("OpusCodec", "encode: " + e.getMessage());
            return null;
        }
    }

    /** 当前是否用原生 libopus（FEC/PLC/bitrate 可用） */
    public boolean isNativeActive() { return nativeActive; }

    /** 动态调码率（仅 native 引擎生效；回落引擎忽略） */
    public void setBitrate(int bps) {
        // Does nothing before native init or after release.
        if (!nativeActive || encoderHandle == 0) return;
        try { OpusNative.nativeSetBitrate(encoderHandle, bps); }
        catch (Throwable ignored) {}
    }

    /** 动态调 FEC 参数（仅 native 引擎生效；回落引擎忽略） */
    public void setFec(int strength) {
        if (!nativeActive || encoderHandle == 0) return;
        try { OpusNative.nativeSetFEC(encoderHandle, strength); }
        catch (Throwable ignored) {}
    }

    public void release() {
        // Native handles are destroyed while nativeActive is set or either handle is nonzero.
        // Both MediaCodecs are then stopped and released, with errors ignored.
        if (nativeActive || encoderHandle != 0 || decoderHandle != 0) {
            try { if (encoderHandle != 0) OpusNative.nativeDestroyEncoder(encoderHandle); }
            catch (Throwable ignored) {}
            try { if (decoderHandle != 0) OpusNative.nativeDestroyDecoder(decoderHandle); }
            catch (Throwable ignored) {}
            // Zeroing the handles and the flag makes a second release() a no-op for the native
            // side.
            encoderHandle = 0;
            decoderHandle = 0;
            nativeActive = false;
        }
        try { if (encoder != null) { encoder.stop(); encoder.release(); } } catch (Exception ignored) {}
        try { if (decoder != null) { decoder.stop(); decoder.release(); } } catch (Exception ignored) {}
        // With both codecs null, encode and decode return null until the next init.
        encoder = null;
        decoder = null;
    }
}
