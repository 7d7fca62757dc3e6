/*
 * Gives blocking callers plain results from the object that getFenriVioInterface() returns. Each
 * function runs one call inside runBlocking, which holds the calling thread until the call
 * finishes, and turns any thrown Exception into a fallback value. Translation and identification
 * fall back to a Bundle with state 1 and the exception message, availability and speech calls fall
 * back to false, and text recognition falls back to null.
 */
package com.fenrivio.connect

import android.os.Bundle
import androidx.annotation.Keep
import kotlinx.coroutines.runBlocking

@Keep
fun FenriVioConnection.translate(text: String, sourceLanguage: String? = null, targetLanguage: String) = runBlocking {
    try {
        getFenriVioInterface().translate(
            text,
            sourceLanguage,
            targetLanguage
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // State 1 marks a failed translation
        Bundle().apply {
            putInt("translate_state", 1)
            // e.message can be null, so readers of this key may get a null string.
            putString("translate_failure_message", e.message)
        }
    }
}

@Keep
fun FenriVioConnection.languageIdentify(text: String) = runBlocking {
    try {
        getFenriVioInterface().languageIdentify(
            text
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // State 1 marks a failed identification
        Bundle().apply {
            putInt("language_id_state", 1)
            putString("language_id_failure_message", e.message)
        }
    }
}

@Keep fun FenriVioConnection.isLanguageAvailable(language: String) = runBlocking {
    try {
        getFenriVioInterface().isLanguageAvailable(
            language
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // False here means either that the language is unavailable or that the check threw;
        // callers cannot tell which.
        false
    }
}

@Keep
fun FenriVioConnection.isSpeaking() = runBlocking {
    try {
        getFenriVioInterface().isSpeaking()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

@Keep
fun FenriVioConnection.speak(text: String, language: String) = runBlocking {
    try {
        getFenriVioInterface().speak(text, language)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

@Keep
fun FenriVioConnection.stopSpeak() = runBlocking {
    try {
        getFenriVioInterface().stopSpeak()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

@Keep
fun FenriVioConnection.textRecognize(bundle: Bundle) = runBlocking {
    try {
        // The bundle is passed on unchanged; a null result from this function means the call
        // threw.
        getFenriVioInterface().doOcrOnly(
            bundle
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
