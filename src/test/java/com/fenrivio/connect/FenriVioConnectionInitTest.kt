/*
 * Checks that calls return failure state 1 before with, setAppKey and setAppSecret are all set,
 * with a message naming the setup chain. After only with and setAppKey, languageIdentify still
 * fails, but textRecognize throws instead of returning a bundle.
 */
package com.fenrivio.connect

import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Alone in its JVM: once set, the singleton's configuration cannot be unset. */
@RunWith(RobolectricTestRunner::class)
class FenriVioConnectionInitTest {

    @Test
    fun callsFailUntilAllThreeAreSet() {
        val result = FenriVioConnection.translate("text", targetLanguage = "fr")
        assertEquals(1, result.getInt("translate_state"))
        assertTrue(result.getString("translate_failure_message")!!.contains(".setAppKey(appKey: String).setAppSecret("))
        FenriVioConnection.with(RuntimeEnvironment.getApplication()).setAppKey("key")
        assertEquals(1, FenriVioConnection.languageIdentify("text").getInt("language_id_state"))
        assertThrows(IllegalStateException::class.java) { FenriVioConnection.textRecognize(Bundle()) }
    }
}
