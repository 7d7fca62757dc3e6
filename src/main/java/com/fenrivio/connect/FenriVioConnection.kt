/*
 * A single shared connection object whose chained setters store the context, key and secret the
 * parent checks before binding; each setter returns the same object, so calls chain in any order.
 */
package com.fenrivio.connect

import android.content.Context

/**
 * app间service通信
 * */
object FenriVioConnection: FenriVioConnectionImpl(){

    /**
     * @param applicationContext Context
     * */
    fun with(applicationContext: Context): FenriVioConnection {
        this.applicationContext = applicationContext
        return this
    }

    /**
     * @param appKey String
     * */
    fun setAppKey(appKey: String): FenriVioConnection {
        this.appKey = appKey
        return this
    }

    /**
     * @param appSecret String
     * */
    fun setAppSecret(appSecret: String): FenriVioConnection {
        this.appSecret = appSecret
        return this
    }

}
