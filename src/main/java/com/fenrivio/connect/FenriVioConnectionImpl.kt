/*
 * Binds to a service in another package and hands its binder to suspending callers.
 * getFenriVioInterface serializes callers with a mutex, returns a cached binder if present, and
 * otherwise binds and waits on a one-slot channel that onServiceConnected fills.
 * onServiceDisconnected clears the cache so the next call binds again. destroy unbinds, and it can
 * close the channel so that later calls without a cached binder fail.
 */
package com.fenrivio.connect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import com.fenrivio.aidl.FenriVioInterface
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.Executors

/**
 * The class is its own ServiceConnection, so the same instance goes to bindService and
 * unbindService.
 */
open class FenriVioConnectionImpl : ServiceConnection {

    internal lateinit var applicationContext: Context
    internal lateinit var appKey: String
    internal lateinit var appSecret: String

    /**
     * Volatile because connection callbacks write it from connectionExecutor or the main thread
     * while callers read it under the mutex.
     */
    @Volatile
    private var fenriVioInterface: FenriVioInterface? = null
    /**
     * With a capacity of one, the channel buffers at most one connected binder until a waiting
     * caller receives it.
     */
    private val connectionChannel = Channel<FenriVioInterface>(1)
    private val connectionMutex = Mutex()
    internal val connectionExecutor = Executors.newSingleThreadExecutor()

    private fun bindService(): Boolean {
        val intent = Intent(BIND_HI_SERVICE_ACTION).setPackage(HI_SERVICE_PACKAGE_NAME)
            .putExtra("app_key", appKey)
            .putExtra("app_secret", appSecret)
        // From Android 10 the connection arrives on connectionExecutor, so a call blocking the main
        // thread still receives it; before that, onServiceConnected needs the main thread.
        val bindResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            applicationContext.bindService(intent, Context.BIND_AUTO_CREATE, connectionExecutor, this)
        } else {
            applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE)
        }
        applicationContext.log(tag = TAG, message ="bindService#$bindResult  ${applicationContext.packageName}")
        return bindResult
    }

    /**
     * 取消服务链接
     * @param isCloseChannel 同时关闭连接通道，之后没有缓存binder的调用都失败
     * */
    fun destroy(isCloseChannel: Boolean = false) {
        try {
            if (isCloseChannel) {
                connectionChannel.close()
            }
            // Unbinding depends on a received binder, so a bind that is still pending and not yet
            // received is neither unbound nor stopped here.
            if (fenriVioInterface != null) {
                applicationContext.unbindService(this)
                val intent = Intent(BIND_HI_SERVICE_ACTION).setPackage(HI_SERVICE_PACKAGE_NAME)
                applicationContext.stopService(intent)
                fenriVioInterface = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @ExperimentalCoroutinesApi
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        FenriVioInterface.Stub.asInterface(service)?.let {
            // Offers only into an empty, open channel, so a repeated connection while a binder is
            // still buffered is dropped rather than queued.
            if (connectionChannel.isEmpty && !connectionChannel.isClosedForReceive && !connectionChannel.isClosedForSend) {
                connectionChannel.offer(it)
            }
        }
        applicationContext.log(tag = TAG, message ="onServiceConnected${applicationContext.packageName}")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        fenriVioInterface = null
        // Drains a binder buffered but not yet received, so the next getFenriVioInterface binds
        // again instead of taking the disconnected one.
        connectionChannel.poll()
        applicationContext.log(tag = TAG, message ="onServiceDisconnected#${applicationContext.packageName}")
    }

    /**
     * 链接服务
     * */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun getFenriVioInterface(): FenriVioInterface = connectionMutex.withLock {
        // Holding the mutex makes concurrent callers wait, so only one bind is in flight at a
        // time.
        checkInit()
        if (fenriVioInterface != null) {
            return fenriVioInterface!!
        }
        // A channel closed by destroy(true) binds no more: receive below fails at once.
        if (fenriVioInterface == null && !connectionChannel.isClosedForSend) {
            if (!bindService()) {
                throw IllegalStateException("bind hi service failure.")
            }
        }
        // Suspends until onServiceConnected offers a binder, and throws if destroy(true) has
        // closed the channel.
        return connectionChannel.receive().also {
            fenriVioInterface = it
        }
    }

    private fun checkInit() {
        // Checking all three lateinit fields makes a missing setter fail with setup guidance
        // instead of a generic uninitialized-property error.
        if (!::applicationContext.isInitialized || !::appKey.isInitialized || !::appSecret.isInitialized) {
            throw IllegalStateException(
                "Please call first FenriVioConnection.with(applicationContext: Context)" +
                        ".setAppKey(appKey: String).setAppSecret(appSecret: String)"
            )
        }
    }
}
