/*
 * An AndroidX App Startup initializer that does no setup, has no dependencies and returns itself
 * as its result.
 */
package com.fenrivio.connect

import android.content.Context
import androidx.startup.Initializer

class HiLanguageServiceInitializer : Initializer<HiLanguageServiceInitializer> {

    override fun create(context: Context): HiLanguageServiceInitializer {
        return this
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return ArrayList()
    }
}
