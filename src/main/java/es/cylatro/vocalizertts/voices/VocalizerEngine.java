/*
 * Wraps a native speech library. Loading the shared library is attempted only once per process.
 * loadVoiceFiles joins the text of the .hdr files in voicePath, passes it to native code, and
 * stores the boolean result as the initialized flag. Most setters, voice selection, cancelling and
 * speaking do nothing until that flag is true. speakText also needs a voice chosen through
 * applyVoice. Native code pushes audio back through audioSamplesReceived to the AudioListener.
 * release sets destroyRequested, which an in-progress load checks so it can stop early or tear
 * down once it finishes.
 */
package es.cylatro.vocalizertts.voices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class VocalizerEngine {
    private static final String TAG = "NuanceVocalizer";
    private static final String HDR_SUFFIX = ".hdr";
    private static final String XML_MARKER = "<nuance>";
    /**
     * Load state is shared by all instances and guarded by the class lock. After a failure, later
     * calls return false without retrying, and any Throwable counts as a failure.
     */
    private static boolean sNativeLoaded = false;
    private static boolean sNativeLoadFailed = false;
    private static synchronized boolean ensureNativeLoaded(){
        if(sNativeLoaded) return true;
        if(sNativeLoadFailed) return false;
        try{System.loadLibrary("NuanceVocalizer"); sNativeLoaded = true; return true;}catch(UnsatisfiedLinkError e){System.err.println("NuanceVocalizer: Failed to load libNuanceVocalizer.so: " + e.getMessage()); sNativeLoadFailed = true; return false;}catch(Throwable t){System.err.println("NuanceVocalizer: Error loading libNuanceVocalizer.so: " + t.getMessage()); sNativeLoadFailed = true; return false;}
    }
    private final String voicePath;
    private final AudioListener audioListener;
    public VocalizerVoice[] voices = null;
    public VocalizerVoice selectedVoice = null;
    private long mNativeEnginePtr = 0L;
    public boolean initialized = false;
    public boolean destroyRequested = false;
    /**
     * Errors are printed, not thrown, so construction always returns. If the library did not load,
     * g is never called and the instance stays uninitialized.
     */
    public VocalizerEngine(String voicePath,AudioListener audioListener){this.voicePath = voicePath; this.audioListener = audioListener; if(!ensureNativeLoaded()){System.err.println("NuanceVocalizer: Native library not loaded, VocalizerEngine will not function");return;}try{g();}catch(Throwable t){System.err.println("NuanceVocalizer: Native init failed: " + t.getMessage());}}
    /**
     * Reads at most the length reported at the start and stops early if the stream ends. It
     * decodes only the bytes read as UTF-8, and any IOException yields null, which the caller
     * skips.
     */
    private String readHdr(File file){ int size = (int) file.length(); byte[] buffer = new byte[size]; try(java.io.FileInputStream fis = new java.io.FileInputStream(file)){ int read = 0; while(read < size){ int value = fis.read(buffer, read, size - read); if (value < 0) {break;} read += value;} String content = new String(buffer, 0, read, StandardCharsets.UTF_8); fis.close(); if(!content.toLowerCase(Locale.ROOT).contains(XML_MARKER)){fis.close(); return content;} return content;} catch(IOException ignored){return null;}}
    public final boolean getInitialized(){synchronized(this){return this.initialized;}}
    public final synchronized boolean isInitialized(){return getInitialized();}
    public final void storeInitialized(boolean initialized){synchronized(this){this.initialized = initialized;}}
    public final void setInitialized(boolean initialized){storeInitialized(initialized);}
    /**
     * Every early exit stores false. Files are sorted by name ignoring case, so a.HDR comes before
     * B.hdr, and the suffix test also ignores case. Blank files are dropped and each block ends
     * with CRLF. destroyRequested is rechecked for each file, and again under the lock after r
     * returns, where release runs if a destroy arrived during loading. With no usable files, r
     * still receives an empty string.
     */
    public final void loadVoiceFiles(){ if (this.destroyRequested || !ensureNativeLoaded()) {storeInitialized(false);return;} File directory = new File(this.voicePath); if(!directory.isDirectory()) {storeInitialized(false);return;} File[] files = directory.listFiles(); if(files == null || files.length == 0){storeInitialized(false);return;} java.util.Arrays.sort(files,(a,b)->a.getName().compareToIgnoreCase(b.getName())); StringBuilder xmlBuilder = new StringBuilder(); for(File file : files){if(this.destroyRequested) {storeInitialized(false);return;} if(file.isDirectory()) continue; if(!file.getName().toLowerCase(Locale.ROOT).endsWith(HDR_SUFFIX)) continue; String block = readHdr(file); if(block != null && !block.trim().isEmpty()){xmlBuilder.append(block).append("\r\n");}} boolean loaded = r(xmlBuilder.toString()); synchronized(this){this.voices = a(); storeInitialized(loaded); if(this.destroyRequested){release();}}}
    public final void loadVoices(){loadVoiceFiles();}
    public interface AudioListener{boolean onAudioSamples(short[] samples);}
    // Called from the native engine with synthesized audio samples.
    private boolean audioSamplesReceived(short[] samples){return this.audioListener == null ? true : this.audioListener.onAudioSamples(samples);}
    public native VocalizerVoice[] a();
    public native boolean r(String xmlDefinitions);
    public final synchronized void destroy(){release();}
    /**
     * destroyRequested is set first and this class never clears it, so any later loadVoiceFiles
     * stores false at once. Teardown and clearing of the voice fields happen only when
     * initialized, and their exceptions are ignored.
     */
    public final synchronized void release(){this.destroyRequested = true; if(isInitialized()){try{cancelSpeech(); n();}catch(Exception ignored){} this.selectedVoice = null; this.voices = null; storeInitialized(false);}}
    private native void g();
    private native void n();
    private native String q();
    private native boolean j(VocalizerVoice voice);
    private native void h(int rate);
    private native void l(int volume);
    public final void applySpeechRate(int rate){setSpeechRate(rate);}
    public final void applyVolume(int volume){setSpeechVolume(volume);}
    public final void setSpeechRate(int rate){if(isInitialized()){h(rate);}}
    public final void setSpeechVolume(int volume){if(isInitialized()){l(volume);}}
    /**
     * The voice list is fetched on first use if empty. Choosing the voice already selected, as
     * judged by VocalizerVoice.equals, returns true without a native call. Otherwise current
     * speech is cancelled first, and selectedVoice changes only when j succeeds.
     */
    public final boolean applyVoice(VocalizerVoice voice){ if(!isInitialized()) {return false;} if(this.voices == null || this.voices.length == 0) {this.voices = a();} if(this.voices == null || this.voices.length == 0) {return false;} if(this.selectedVoice != null && this.selectedVoice.equals(voice)) {return true;} cancelSpeech(); boolean selected = j(voice); if(selected) {this.selectedVoice = voice;} return selected;}
    public final boolean selectVoice(VocalizerVoice voice){return applyVoice(voice);}
    private native boolean o(int reason);
    private native void b();
    public final void cancelSpeech(){if(!isInitialized() || this.selectedVoice == null) {return;} b();}
    public final void stop(){cancelSpeech();}
    private native void t(String text);
    public final void speakText(String text){ if(!isInitialized()) {
        System.out.println("NuanceVocalizer: Speak skipped because engine is not initialized");
        return;
    }
        if(this.selectedVoice == null) {
        System.out.println("NuanceVocalizer: Speak skipped because no voice is selected");
        return;
    }
        // Speaking also requires o(4096) to return true; each of these three failures only logs
        // and returns.
        if(!o(4096)) {
        System.out.println("NuanceVocalizer: Speak skipped because native engine is not ready for voice " + this.selectedVoice.getVoiceName());
        return;
    }
        t(text);
}
    public final void speak(String text){speakText(text);}
    private native void f(int value);
    private native void pr(int value);
    private native void s(int value);
    private native void c(int value);
    /**
     * The resets use pitch 100, gain 0 and mode value 1; like the setters, they do nothing when
     * uninitialized.
     */
    public final void resetSpeechPitch(){setSpeechPitch(100);}
    public final void enableReadMode(){setSpeechReadMode(1);}
    public final void enableTextMode(){setSpeechTextMode(1);}
    public final void resetVolumeGain(){setVolumeGain(0);}
    public final void setSpeechPitch(int pitch){if(isInitialized()){f(pitch);}}
    public final void setVolumeGain(int gain){if(isInitialized()){pr(gain);}}
    public final void setSpeechReadMode(int readMode){if(isInitialized()){s(readMode);}}
    public final void setSpeechTextMode(int textMode){if(isInitialized()){c(textMode);}}
    private native int d();
    private native int z();
    private native int w();
    private native int x();
    private native int y();
    public final String getVersion(){return queryVersion();}
    public final String queryVersion(){return q();}

}
