/*
 * Holds one voice's metadata in mutable fields. String fields start empty and each string setter
 * turns null into an empty string, so string getters never return null. Equality and hashing use
 * only name, language, model, sample rate and installation path. Voices that differ only in age,
 * type, versions, TLW or lang id therefore count as equal, which lets VocalizerEngine.applyVoice
 * treat them as the voice already selected.
 */
package es.cylatro.vocalizertts.voices;

import java.util.Objects;

public class VocalizerVoice {
    private String mVoiceName = "";
    private String mLanguage = "";
    private String mVoiceModel = "";
    private int mSampleRate = 0;
    private String mLanguageVersion = "";
    private String mLanguageTLW = "";
    private int mLangId = 0;
    private String mVoiceAge = "";
    private String mVoiceType = "";
    private String mVoiceVersion = "";
    private String mInstallationPath = "";

    public void print(String message){
    }
    
    public String getInstallationPath(){return this.mInstallationPath;}
    public int getLangId(){return this.mLangId;}
    public String getLanguage(){return this.mLanguage;}
    public String getLanguageTLW(){return this.mLanguageTLW;}
    public String getLanguageVersion(){return this.mLanguageVersion;}
    public int getSampleRate(){return this.mSampleRate;}
    public String getVoiceAge(){return this.mVoiceAge;}
    public String getVoiceModel(){return this.mVoiceModel;}
    public String getVoiceName(){return this.mVoiceName;}
    public String getVoiceType(){return this.mVoiceType;}
    public String getVoiceVersion(){return this.mVoiceVersion;}
    public void setInstallationPath(String installationPath){this.mInstallationPath = installationPath == null ? "" : installationPath;}
    public void setLangId(int langId){this.mLangId = langId;}
    public void setLanguage(String language){this.mLanguage = language == null ? "" : language;}
    public void setLanguageTLW(String languageTLW){this.mLanguageTLW = languageTLW == null ? "" : languageTLW;}
    public void setLanguageVersion(String languageVersion){this.mLanguageVersion = languageVersion == null ? "" : languageVersion;}
    public void setSampleRate(int sampleRate){this.mSampleRate = sampleRate;}
    public void setVoiceAge(String voiceAge){this.mVoiceAge = voiceAge == null ? "" : voiceAge;}
    public void setVoiceModel(String voiceModel){this.mVoiceModel = voiceModel == null ? "" : voiceModel;}
    public void setVoiceName(String voiceName){this.mVoiceName = voiceName == null ? "" : voiceName;}
    public void setVoiceType(String voiceType){this.mVoiceType = voiceType == null ? "" : voiceType;}
    public void setVoiceVersion(String voiceVersion){this.mVoiceVersion = voiceVersion == null ? "" : voiceVersion;}
    @Override
    public boolean equals(Object object){if(this == object) {return true;} if(!(object instanceof VocalizerVoice)) {return false;} VocalizerVoice voice = (VocalizerVoice) object; return Objects.equals(voice.getVoiceName(), this.mVoiceName) && Objects.equals(voice.getLanguage(), this.mLanguage) && Objects.equals(voice.getVoiceModel(), this.mVoiceModel) && voice.getSampleRate() == this.mSampleRate && Objects.equals(voice.getInstallationPath(), this.mInstallationPath);}
    @Override
    public int hashCode(){return Objects.hash(this.mVoiceName, this.mLanguage, this.mVoiceModel, this.mSampleRate, this.mInstallationPath);}
}
