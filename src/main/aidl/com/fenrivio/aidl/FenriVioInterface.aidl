package com.fenrivio.aidl;

import android.os.Bundle;
import com.fenrivio.aidl.UtteranceProgressCallback;

interface FenriVioInterface {
    Bundle translate(String text, String sourceLanguage, String targetLanguage);
    Bundle multiTranslate(in List<String> texts, String sourceLanguage, String targetLanguage);
    Bundle languageIdentify(String text);
    boolean isLanguageAvailable(String language);
    boolean isSpeaking();
    boolean speak(String text, String language);
    boolean stopSpeak();
    Bundle doOcrOnly(in Bundle bundle);
    Bundle doChooseOcrOnly(in Bundle bundle);
    void registerUtteranceProgress(UtteranceProgressCallback callback);
    void unregisterUtteranceProgress(UtteranceProgressCallback callback);
}
