package compat;

import android.media.AudioFocusRequest;

/** 构建音频焦点请求（API 26 起才有 AudioFocusRequest）。 */
public final class AudioFocusFactory {
    public static AudioFocusRequest.Builder newBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
