/*
 * Checks that releasing with true while a first call is still waiting to connect makes that call
 * return failure state 1. It also checks that a call made after the connection executor resumes
 * still fails, with no second bind. The connect is held back by parking a task on
 * connectionExecutor behind a latch.
 */
package com.fenrivio.connect

import android.os.Bundle
import com.fenrivio.stubs.installFenriVioService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Alone in its JVM: a closed channel stays closed in the singleton. */
@RunWith(RobolectricTestRunner::class)
class FenriVioConnectionCloseTest {

    @Test
    fun releaseClosingTheChannelFailsWaitingAndLaterCalls() {
        val app = RuntimeEnvironment.getApplication()
        installFenriVioService(app)
        // The service connects only when connectionExecutor is let go, so the first call waits for it.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val connects = CountDownLatch(1)
        // Holds connectionExecutor until connects is counted down.
        FenriVioConnection.connectionExecutor.execute { connects.await() }
        FenriVioConnection.with(app).setAppKey("key").setAppSecret("secret")
        var waiting: Bundle? = null
        // The call runs on its own daemon thread because it blocks, and a hung call cannot keep
        // the JVM alive.
        val call = thread(isDaemon = true) { waiting = FenriVioConnection.translate("text", targetLanguage = "fr") }
        // Polls until the bind intent has been started, so the release lands while the call is
        // waiting rather than before it begins.
        while (call.isAlive && shadowOf(app).peekNextStartedService() == null) Thread.sleep(10)
        FenriVioConnectionManager.releaseFenriVioConnection(true)
        // If the call is still blocked after 10 s, waiting stays null and the !! below fails the
        // test.
        call.join(10_000)
        assertEquals(1, waiting!!.getInt("translate_state"))
        connects.countDown()
        // Waits until an empty task on connectionExecutor has run before calling again.
        FenriVioConnection.connectionExecutor.submit { }.get()
        assertEquals(1, FenriVioConnection.translate("text", targetLanguage = "fr").getInt("translate_state"))
        // Only the first bind intent was ever started.
        assertEquals(1, shadowOf(app).allStartedServices.size)
    }
}
