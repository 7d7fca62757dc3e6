/*
 * Extension functions that let callers reach the remote FenriVio service synchronously. Each one
 * blocks the calling thread with runBlocking while it gets the interface from the connection and
 * makes one remote call. Most wrappers catch any exception, print its stack trace and return a
 * failure value instead: a Bundle with a state of 1 and the exception message, or false. The two
 * text recognition functions at the end let exceptions reach the caller. @Keep stops shrinkers
 * such as R8 from removing or renaming the annotated functions.
 */
package com.fenrivio.connect

import android.os.Bundle
import androidx.annotation.Keep
import com.fenrivio.aidl.FenriVioInterface
import com.fenrivio.aidl.UtteranceProgressCallback
import kotlinx.coroutines.runBlocking

@Keep
fun FenriVioConnection.translate(
    text: String,
    sourceLanguage: String? = null,
    targetLanguage: String
): Bundle {
    // runBlocking holds the caller until both getFenriVioInterface() and the remote call finish,
    // so calling this from the main thread blocks it for the whole round trip.
    return runBlocking {
        try {
            getFenriVioInterface().translate(text, sourceLanguage, targetLanguage)
        } catch (e: Exception) {
            e.printStackTrace()
            // The error Bundle uses the same keys a caller reads on failure; the message may be
            // null when the exception has none.
            Bundle().apply {
                putInt("translate_state", 1)
                putString("translate_failure_message", e.message)
            }
        }
    }
}

/**
 * The failure Bundle matches translate's keys, so one check serves both results.
 */
fun FenriVioConnection.multiTranslate(
    texts: List<String>,
    sourceLanguage: String?,
    targetLanguage: String
): Bundle {
    return runBlocking {
        try {
            getFenriVioInterface().multiTranslate(texts, sourceLanguage, targetLanguage)
        } catch (e: Exception) {
            e.printStackTrace()
            Bundle().apply {
                putInt("translate_state", 1)
                putString("translate_failure_message", e.message)
            }
        }
    }
}

@Keep
fun FenriVioConnection.languageIdentify(text: String): Bundle {
    return runBlocking {
        try {
            getFenriVioInterface().languageIdentify(text)
        } catch (e: Exception) {
            e.printStackTrace()
            // Language identification reports errors under its own keys, not the translate ones.
            Bundle().apply {
                putInt("language_id_state", 1)
                putString("language_id_failure_message", e.message)
            }
        }
    }
}

@Keep
fun FenriVioConnection.isLanguageAvailable(language: String): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().isLanguageAvailable(language)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed call returns false, so callers cannot tell "not available" apart from
            // "could not ask".
            false
        }
    }
}

@Keep
fun FenriVioConnection.isSpeaking(): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().isSpeaking
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

@Keep
fun FenriVioConnection.speak(text: String, language: String): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().speak(text, language)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

@Keep
fun FenriVioConnection.stopSpeak(): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().stopSpeak()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

fun FenriVioConnection.registerUtteranceProgress(callback: UtteranceProgressCallback): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().registerUtteranceProgress(callback)
            // true only means that no exception was thrown; the remote call's own result is not
            // checked.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

fun FenriVioConnection.unregisterUtteranceProgress(callback: UtteranceProgressCallback): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().unregisterUtteranceProgress(callback)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

/**
 * Unlike the wrappers above, no try/catch here: any exception from getFenriVioInterface() or the
 * remote call reaches the caller instead of becoming an error Bundle.
 */
@Keep fun FenriVioConnection.textRecognize(bundle: Bundle): Bundle? = runBlocking { getFenriVioInterface().doOcrOnly(bundle) }

/**
 * As in textRecognize, errors propagate to the caller, and a null result is passed through
 * unchanged.
 */
@Keep fun FenriVioConnection.textChooseRecognize(bundle: Bundle): Bundle? = runBlocking { getFenriVioInterface().doChooseOcrOnly(bundle) }
