/*
 * Runs FenriVioConnection.destroy either at once or after a delay on one background thread. Each
 * new delayed request cancels the pending one first.
 */
package com.fenrivio.connect

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object FenriVioConnectionManager {
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    var future: ScheduledFuture<*>? = null
    fun delayReleaseFenriVioConnection(isCloseChannel: Boolean = false, time: Long = 5L, timeUnit: TimeUnit = TimeUnit.MINUTES) {
        // Cancelling first restarts the countdown. For example, calls at minute 0 and minute 3
        // with the 5-minute default lead to one destroy at minute 8.
        cancel()
        future = executor.schedule({
            Log.v("FenriVio", "FenriVioConnectionManager delayRelease")
            FenriVioConnection.destroy(isCloseChannel)
        }, time, timeUnit)
    }

    fun releaseFenriVioConnection(isCloseChannel: Boolean = false) {
        Log.v("FenriVio", "FenriVioConnectionManager release ")
        FenriVioConnection.destroy(isCloseChannel)
    }

    fun cancel() {
        // The checks skip futures that have already run or been cancelled. cancel(true) may
        // interrupt a destroy that is already running.
        if (future?.isDone == false && future?.isCancelled == false) {
            Log.v("FenriVio", "FenriVioConnectionManager cancel ")
            future?.cancel(true)
        }
    }
}
