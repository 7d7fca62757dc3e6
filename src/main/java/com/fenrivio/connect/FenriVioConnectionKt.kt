/*
 * Holds the action and package that address the bound service, plus a logging extension that
 * writes only when forced or when the tag is loggable at DEBUG.
 */
@file:JvmName("FenriVioConnectionKt")

package com.fenrivio.connect

import android.content.Context
import android.util.Log

internal const val BIND_HI_SERVICE_ACTION = "fenrivio.intent.action.connection"
internal const val HI_SERVICE_PACKAGE_NAME = "com.talpa.fenrivio"

internal const val TAG = "FenriVioConnection"

/**
 * @param debug 强制输出日志，release模式下也输出
 * @param tag 日志tag
 * */
fun Context.log(
    debug: Boolean = false,
    tag: String = packageName,
    message: String,
    throwable: Throwable? = null
) {
    if (debug || Log.isLoggable(tag, Log.DEBUG)) {
        Log.d(tag, message, throwable)
    }
}
