/*
 * Holds a media projection foreground notification while streaming and does no capture itself.
 * Each start goes foreground first and only then hands the service to the registered LiveCallback,
 * so the callback always runs in a service that may use a projection.
 */
package com.pelledex

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps live streaming in the foreground. ScreenCapturerAndroid asks for the projection itself, which
 * Android 14 allows only from a media projection service, so WebRTCLiveModule starts capture from
 * onServiceReady.
 */
class WebRTCLiveService : Service() {

    interface LiveCallback {
        fun onServiceReady(service: WebRTCLiveService)
    }

    companion object {
        private const val NOTIFICATION_ID = 2001

        /**
         * Volatile, so a callback set on another thread is seen by onStartCommand on the main
         * thread.
         */
        @Volatile private var liveCallback: LiveCallback? = null

        /** The callback last set is the one told; a newer module replaces it. */
        fun setLiveCallback(callback: LiveCallback?) { liveCallback = callback }

        fun startService(context: Context) {
            context.startForegroundService(Intent(context, WebRTCLiveService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, WebRTCLiveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startProjectionForeground(NOTIFICATION_ID, "Streaming the screen live")
        // With no callback set, the service only stays in the foreground.
        liveCallback?.onServiceReady(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
