/*
 * Records the screen as a foreground service. startService packs the consent result, size, density
 * and output path into extras. onStartCommand goes foreground, prepares a surface-fed
 * MediaRecorder, makes the projection, mirrors the screen into a virtual display drawing on that
 * surface and starts recording. onDestroy, reached through stopService or the projection's onStop,
 * finishes the file and releases everything; startProjectionForeground is shared with
 * WebRTCLiveService.
 */
package com.pelledex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Records the screen into an mp4 while in the foreground. ScreenCaptureModule hands it the consent
 * grant, and the projection is made here, in the service's own context.
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val TAG = "ScreenCaptureService"
        private const val NOTIFICATION_ID = 1001

        /**
         * The extra keys here must match those onStartCommand reads. Android expects
         * startForeground soon after startForegroundService, which onStartCommand does before
         * anything else.
         */
        fun startService(context: Context, resultCode: Int, data: Intent, videoPath: String, width: Int, height: Int, density: Int) {
            val intent = Intent(context, ScreenCaptureService::class.java).apply {
                putExtra("resultCode", resultCode)
                putExtra("data", data)
                putExtra("videoPath", videoPath)
                putExtra("width", width)
                putExtra("height", height)
                putExtra("density", density)
            }
            context.startForegroundService(intent)
        }

        /**
         * This only asks for the stop; the file is finished later, in onDestroy.
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    internal var mediaRecorder: MediaRecorder? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android 14 hands out the projection only to a service already in the foreground.
        startProjectionForeground(NOTIFICATION_ID, "Recording the screen")
        try {
            // Missing extras fall back to 1280x720. A null intent throws here, and the catch below
            // turns that into stopSelf.
            val width = intent!!.getIntExtra("width", 1280)
            val height = intent.getIntExtra("height", 720)
            val videoPath = intent.getStringExtra("videoPath")
            // MediaRecorder accepts these calls only in this order: source, then format, then
            // file, encoder and size, with prepare() last. The surface that the virtual display
            // draws on exists only after prepare().
            val recorder = MediaRecorder(this).apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(videoPath)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(width, height)
                prepare()
            }
            // Stored before the projection is made, so onDestroy releases a prepared recorder even
            // if a later step throws.
            mediaRecorder = recorder
            @Suppress("DEPRECATION")
            val data = intent.getParcelableExtra<Intent>("data")!!
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The result code defaults to 0. getMediaProjection returns null for anything but
            // RESULT_OK, and the !! then throws into the catch.
            val projection = mpm.getMediaProjection(intent.getIntExtra("resultCode", 0), data)!!
            mediaProjection = projection
            // Android 14 wants the callback registered before the virtual display is created.
            projection.registerCallback(object : MediaProjection.Callback() {
                // Runs on the main looper; stopSelf leads to onDestroy, so the projection ending
                // also finishes the recording.
                override fun onStop() { Log.d(TAG, "MediaProjection stopped"); stopSelf() }
            }, Handler(Looper.getMainLooper()))
            // The display has the recorder's size, so each mirrored frame fills the video; a
            // missing density falls back to 240.
            virtualDisplay = projection.createVirtualDisplay(
                "ScreenCapture", width, height, intent.getIntExtra("density", 240),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
            )
            recorder.start()
            Log.d(TAG, "Recording ${width}x${height} to $videoPath")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // stop() finishes the mp4. It throws if nothing was recorded, and the rest is still released.
        try { mediaRecorder?.stop() } catch (e: Exception) { Log.e(TAG, "Error stopping recorder", e) }
        mediaRecorder?.release(); mediaRecorder = null
        virtualDisplay?.release(); virtualDisplay = null
        mediaProjection?.stop(); mediaProjection = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}

/**
 * Puts a service into the foreground as a media projection one, with a notification on the app's
 * single channel.
 */
internal fun Service.startProjectionForeground(notificationId: Int, title: String) {
    // Both services share this channel id. Creating a channel that already exists leaves it in
    // place, so calling this on every start does no harm.
    val channelId = "screen_capture"
    getSystemService(NotificationManager::class.java)
        ?.createNotificationChannel(NotificationChannel(channelId, "Screen capture", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, channelId)
        .setContentTitle(title)
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setOngoing(true)
        .build()
    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
}
