/*
 * Stand-in for the service app that the library binds to (package HI_SERVICE_PACKAGE_NAME, action
 * BIND_HI_SERVICE_ACTION), which these machines lack. No translation, language model, speech or OCR
 * engine runs here: every answer is computed from the call's input.
 */
package com.fenrivio.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.fenrivio.aidl.FenriVioInterface
import com.fenrivio.aidl.UtteranceProgressCallback
import com.fenrivio.connect.BIND_HI_SERVICE_ACTION
import com.fenrivio.connect.HI_SERVICE_PACKAGE_NAME
import org.robolectric.Shadows.shadowOf
import java.lang.Character.UnicodeScript
import java.util.Locale

class FenriVioServiceStub : FenriVioInterface.Stub() {

    private val scriptLanguages = mapOf(
        UnicodeScript.LATIN to "en", UnicodeScript.HAN to "zh", UnicodeScript.CYRILLIC to "ru",
        UnicodeScript.ARABIC to "ar", UnicodeScript.HANGUL to "ko",
        UnicodeScript.HIRAGANA to "ja", UnicodeScript.KATAKANA to "ja"
    )
    private val callbacks = mutableListOf<UtteranceProgressCallback>()
    private var utteranceCount = 0
    private var utteranceId: String? = null

    override fun translate(text: String, sourceLanguage: String?, targetLanguage: String) = Bundle().apply {
        putInt("translate_state", 0)
        putString("translate_result", "[$targetLanguage] $text")
    }

    override fun multiTranslate(texts: List<String>, sourceLanguage: String?, targetLanguage: String) = Bundle().apply {
        putInt("translate_state", 0)
        putStringArrayList("translate_result", ArrayList(texts.map { "[$targetLanguage] $it" }))
    }

    override fun languageIdentify(text: String) = Bundle().apply {
        // Kana marks Japanese even among Han letters; otherwise the script of most letters decides.
        val scripts = text.filter(Char::isLetter).map { UnicodeScript.of(it.code) }
        val script = scripts.firstOrNull { it == UnicodeScript.HIRAGANA || it == UnicodeScript.KATAKANA }
            ?: scripts.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        val language = scriptLanguages[script]
        putInt("language_id_state", if (language == null) 1 else 0)
        if (language == null) putString("language_id_failure_message", "no letters of a known script: $text")
        else putString("language_id_result", language)
    }

    override fun isLanguageAvailable(language: String) = language in Locale.getISOLanguages()

    override fun isSpeaking() = utteranceId != null

    override fun speak(text: String, language: String): Boolean {
        if (text.isEmpty() || !isLanguageAvailable(language)) return false
        val id = "utterance-${++utteranceCount}"
        utteranceId = id
        callbacks.forEach { it.onStart(id) }
        return true
    }

    override fun stopSpeak(): Boolean {
        val id = utteranceId ?: return false
        utteranceId = null
        callbacks.forEach { it.onDone(id) }
        return true
    }

    override fun doOcrOnly(bundle: Bundle) = Bundle().apply {
        @Suppress("DEPRECATION") val bitmap = bundle.getParcelable<Bitmap>("bitmap")
        putInt("ocr_state", if (bitmap == null) 1 else 0)
        if (bitmap == null) putString("ocr_failure_message", "no bitmap in the request")
        else putString("ocr_result", "image ${bitmap.width}x${bitmap.height}")
    }

    override fun doChooseOcrOnly(bundle: Bundle) = doOcrOnly(bundle)

    override fun registerUtteranceProgress(callback: UtteranceProgressCallback) {
        callbacks.add(callback)
    }

    override fun unregisterUtteranceProgress(callback: UtteranceProgressCallback) {
        callbacks.remove(callback)
    }
}

/** Makes Robolectric's device answer the library's bind intent with a new stand-in, connected at once. */
fun installFenriVioService(app: Application) = FenriVioServiceStub().also {
    val intent = Intent(BIND_HI_SERVICE_ACTION).setPackage(HI_SERVICE_PACKAGE_NAME)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(HI_SERVICE_PACKAGE_NAME, "FenriVioService"), it
    )
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
}
