/*
 * Walks through every call an app makes on FenriVioConnection, printing each result. First it
 * installs the stub service and runs the App Startup initializer, then sets key and secret. It
 * then translates, identifies a language, speaks with a progress callback, and recognizes text in
 * an image. It ends by releasing the connection. The calls run in sequence on the test thread, and
 * each waits for its answer from the stub.
 */
package com.fenrivio.example

import android.graphics.Bitmap
import android.os.Bundle
import androidx.startup.AppInitializer
import com.fenrivio.aidl.UtteranceProgressCallback
import com.fenrivio.connect.*
import com.fenrivio.stubs.installFenriVioService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An app's use of the library, on Robolectric's device with the stand-in service installed. */
@RunWith(RobolectricTestRunner::class)
class ConnectExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // This must come before the first connection call, so that the bind intent reaches the
        // stub and connects at once.
        installFenriVioService(app)
        // Runs HiLanguageServiceInitializer directly through App Startup, without the
        // InitializationProvider that would read it from the manifest.
        AppInitializer.getInstance(app).initializeComponent(HiLanguageServiceInitializer::class.java)
        val connection = FenriVioConnection.with(app).setAppKey("example-key").setAppSecret("example-secret")

        // The stub answers with the target language prefixed, here "[fr] Good morning".
        println("translate: " + connection.translate("Good morning", "en", "fr"))
        println("multiTranslate: " + connection.multiTranslate(listOf("one", "two"), null, "de"))
        // Every letter is Cyrillic, so the stub identifies "ru".
        println("languageIdentify: " + connection.languageIdentify("Доброе утро"))
        println("isLanguageAvailable(ja): " + connection.isLanguageAvailable("ja"))

        // The stub calls onStart inside speak and onDone inside stopSpeak, so "onStart
        // utterance-1" prints before "speak: true".
        val progress = object : UtteranceProgressCallback.Stub() {
            override fun onStart(utteranceId: String) = println("  onStart $utteranceId")
            override fun onDone(utteranceId: String) = println("  onDone $utteranceId")
        }
        connection.registerUtteranceProgress(progress)
        println("speak: " + connection.speak("Hello", "en"))
        println("isSpeaking: " + connection.isSpeaking())
        println("stopSpeak: " + connection.stopSpeak())
        // Once unregistered, later speech no longer reaches this callback.
        connection.unregisterUtteranceProgress(progress)

        // The stub reads the bitmap under the "bitmap" key, and both recognize calls report "image
        // 320x240".
        val image = Bundle().apply { putParcelable("bitmap", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) }
        println("textRecognize: " + connection.textRecognize(image))
        println("textChooseRecognize: " + connection.textChooseRecognize(image))
        // A call after this release would bind again.
        FenriVioConnectionManager.releaseFenriVioConnection()
    }
}
