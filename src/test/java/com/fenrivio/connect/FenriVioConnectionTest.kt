/*
 * Tests the FenriVioConnection singleton against the stub service on Robolectric, comparing
 * results with the stub's input-derived answers such as "[fr] text". Each test gets a new stub and
 * a configured connection, and the connection is released afterwards, so every test starts
 * unbound. The binds count tells a cached binder from a new bind. Several tests turn off the
 * direct onServiceConnected call, so that connecting goes through the asynchronous callback as it
 * does on a device.
 */
package com.fenrivio.connect

import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.fenrivio.aidl.UtteranceProgressCallback
import com.fenrivio.stubs.installFenriVioService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FenriVioConnectionTest {

    private val app = RuntimeEnvironment.getApplication()
    private val connection = FenriVioConnection
    /**
     * Read anew on each use: the number of service intents this app has started so far, one per
     * bind.
     */
    private val binds get() = shadowOf(app).allStartedServices.size

    @Before
    fun setUp() {
        // A new stub each time, so its utterance counter and callback list start empty, which the
        // progress test's "utterance-1" relies on.
        installFenriVioService(app)
        connection.with(app).setAppKey("key").setAppSecret("secret")
    }

    @After
    fun tearDown() = FenriVioConnectionManager.releaseFenriVioConnection()

    @Test
    fun bindIntentCarriesKeyAndSecret() {
        // Any call triggers the bind; isSpeaking is used here only to cause it.
        connection.isSpeaking()
        // nextStartedService removes and returns the first intent started.
        val intent = shadowOf(app).nextStartedService
        assertEquals("key", intent.getStringExtra("app_key"))
        assertEquals("secret", intent.getStringExtra("app_secret"))
    }

    @Test
    fun translate() {
        val result = connection.translate("Good morning", targetLanguage = "fr")
        assertEquals("[fr] Good morning", result.getString("translate_result"))
    }

    @Test
    fun mainThreadCallReceivesItsConnection() {
        // Connected through the callback, as on a device; the watchdog ends a deadlock as a failure.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val mainThread = Thread.currentThread()
        // Timer(true) runs on a daemon thread, and after 10 s it interrupts the test thread if
        // translate is still blocked.
        val watchdog = Timer(true).schedule(10_000) { mainThread.interrupt() }
        assertEquals("[fr] Good morning", connection.translate("Good morning", targetLanguage = "fr").getString("translate_result"))
        // Cancelled so the interrupt cannot hit a later test on the same thread.
        watchdog.cancel()
    }

    @Test
    fun concurrentFirstCallsShareOneBind() {
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val connects = CountDownLatch(1)
        // Parks connectionExecutor so that neither first call can connect yet.
        connection.connectionExecutor.execute { connects.await() }
        val results = arrayOfNulls<Bundle>(2)
        val calls = List(2) { i -> thread(isDaemon = true) { results[i] = connection.translate("text $i", targetLanguage = "fr") } }
        // Polls until both threads are blocked waiting for the connection, so both reach the bind
        // path before the executor is released.
        while (calls.any { it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING }) Thread.sleep(10)
        connects.countDown()
        calls.forEach { it.join(10_000) }
        assertEquals(listOf("[fr] text 0", "[fr] text 1"), results.map { it?.getString("translate_result") })
        // Both concurrent first calls were served by a single bind.
        assertEquals(1, binds)
    }

    @Test
    fun multiTranslate() {
        // A null source language still gives one result per text, in order.
        val result = connection.multiTranslate(listOf("one", "two"), null, "de")
        assertEquals(listOf("[de] one", "[de] two"), result.getStringArrayList("translate_result"))
    }

    @Test
    fun languageIdentify() {
        assertEquals("ru", connection.languageIdentify("Доброе утро").getString("language_id_result"))
    }

    @Test
    fun isLanguageAvailable() {
        assertTrue(connection.isLanguageAvailable("ja"))
        // The stub checks against Locale.getISOLanguages(), and "xx" is not among them.
        assertFalse(connection.isLanguageAvailable("xx"))
    }

    @Test
    fun speakUntilStopped() {
        // The stub accepts only non-empty text in an available language.
        assertTrue(connection.speak("Hello", "en"))
        assertTrue(connection.isSpeaking())
        assertTrue(connection.stopSpeak())
        assertFalse(connection.isSpeaking())
    }

    @Test
    fun progressReachesCallbackUntilUnregistered() {
        val events = mutableListOf<String>()
        val callback = object : UtteranceProgressCallback.Stub() {
            override fun onStart(utteranceId: String) { events += "start $utteranceId" }
            override fun onDone(utteranceId: String) { events += "done $utteranceId" }
        }
        assertTrue(connection.registerUtteranceProgress(callback))
        connection.speak("Hello", "en")
        connection.stopSpeak()
        assertTrue(connection.unregisterUtteranceProgress(callback))
        // This second utterance would be "utterance-2", and it must not appear, because the
        // callback is gone.
        connection.speak("Hello", "en")
        assertEquals(listOf("start utterance-1", "done utterance-1"), events)
    }

    @Test
    fun textRecognizeAndChooseRecognize() {
        // A 32x16 bitmap under "bitmap"; the stub reports its size.
        val image = Bundle().apply { putParcelable("bitmap", Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888)) }
        assertEquals("image 32x16", connection.textRecognize(image)?.getString("ocr_result"))
        assertEquals("image 32x16", connection.textChooseRecognize(image)?.getString("ocr_result"))
    }

    @Test
    fun refusedBindGivesEachFailureResult() {
        // Bind requests for this action now fail, so each call must return its own failure form:
        // bundles with state 1 and a message, and false from speak.
        shadowOf(app).declareActionUnbindable(BIND_HI_SERVICE_ACTION)
        val translated = connection.translate("text", targetLanguage = "fr")
        assertEquals(1, translated.getInt("translate_state"))
        assertEquals("bind hi service failure.", translated.getString("translate_failure_message"))
        assertEquals(1, connection.multiTranslate(listOf("text"), null, "fr").getInt("translate_state"))
        val identified = connection.languageIdentify("text")
        assertEquals(1, identified.getInt("language_id_state"))
        assertEquals("bind hi service failure.", identified.getString("language_id_failure_message"))
        assertFalse(connection.speak("text", "en"))
    }

    @Test
    fun binderIsCachedUntilReleased() {
        connection.isSpeaking()
        connection.isSpeaking()
        // The second call reused the cached binder.
        assertEquals(1, binds)
        FenriVioConnectionManager.releaseFenriVioConnection()
        connection.isSpeaking()
        assertEquals(2, binds)
    }

    @Test
    fun delayedReleaseRunsAfterItsDelayUnlessCancelled() {
        connection.isSpeaking()
        // A one-hour delay cannot fire during the test, so only cancel can end this future.
        FenriVioConnectionManager.delayReleaseFenriVioConnection(time = 1, timeUnit = TimeUnit.HOURS)
        FenriVioConnectionManager.cancel()
        assertTrue(FenriVioConnectionManager.future!!.isCancelled)
        FenriVioConnectionManager.delayReleaseFenriVioConnection(time = 10, timeUnit = TimeUnit.MILLISECONDS)
        // get() blocks until the 10 ms release has run.
        FenriVioConnectionManager.future!!.get()
        connection.isSpeaking()
        // The second bind shows the delayed release took effect.
        assertEquals(2, binds)
    }

    @Test
    fun bindsAgainAfterServiceDisconnects() {
        connection.isSpeaking()
        // Calls the connection's ServiceConnection callback as the system would when the service
        // is lost.
        connection.onServiceDisconnected(ComponentName(HI_SERVICE_PACKAGE_NAME, "FenriVioService"))
        connection.isSpeaking()
        assertEquals(2, binds)
    }

    @Test
    fun appStartupInitializesFromTheManifest() {
        // Creating InitializationProvider makes App Startup read the initializers listed in the
        // manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(HiLanguageServiceInitializer::class.java))
    }

    @Test
    fun logWritesDebugLineOnlyWhenAskedOrLoggable() {
        app.log(debug = true, tag = "FenriVioTest", message = "shown")
        app.log(tag = "FenriVioTest", message = "hidden")
        // Only DEBUG entries are kept, so the test expects just the forced line and none from the
        // plain call.
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("FenriVioTest").filter { it.type == Log.DEBUG }.map { it.msg })
    }
}
