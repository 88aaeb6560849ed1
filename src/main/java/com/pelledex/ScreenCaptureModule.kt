package com.pelledex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File

/**
 * Connects the system screen-capture consent flow to JavaScript. It asks for permission, then
 * hands the grant to ScreenCaptureService. Results come back through a promise and the
 * ScreenCaptureStarted and ScreenCaptureStopped events.
 */
class ScreenCaptureModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var mediaProjectionManager: MediaProjectionManager? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * onActivityResult filters on this code alone, so it must differ from any other request code
     * this activity uses.
     */
    private val CAPTURE_REQUEST_CODE = 1001
    /**
     * Holds at most one request. A later startScreenCapture call replaces it.
     */
    private var pendingPromise: Promise? = null
    private var videoPath: String? = null
    /**
     * These defaults also serve as the caps. startScreenCapture overwrites all three before any of
     * them is used.
     */
    private var screenWidth: Int = 1280
    private var screenHeight: Int = 720
    private var screenDensity: Int = 240

    init {
        // Makes this instance the one MainActivity forwards results to. A newer module instance
        // replaces it.
        MainActivity.screenCaptureModule = this
        Log.d("ScreenCaptureModule", "ScreenCaptureModule initialized, set static reference")
    }

    override fun getName(): String {
        return "ScreenCaptureModule"
    }

    @ReactMethod
    fun startScreenCapture(promise: Promise) {
        Log.d("ScreenCaptureModule", "startScreenCapture called")
        // The activity is needed to show the consent dialog and to read the display metrics.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            Log.e("ScreenCaptureModule", "Activity not found")
            promise.reject("ACTIVITY_NOT_FOUND", "Activity not found")
            return
        }

        // Stored before the consent screen opens. onActivityResult settles it.
        pendingPromise = promise

        try {
            // Get the actual display size
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            Log.d("ScreenCaptureModule", "Screen dimensions: ${displayMetrics.widthPixels}x${displayMetrics.heightPixels}, density: ${displayMetrics.densityDpi}")
            
            // Store screen dimensions for later use, scaled down together to fit 1280x720 (kept
            // even for the encoder), and the density capped at 240 dpi
            val scale = minOf(1f, 1280f / displayMetrics.widthPixels, 720f / displayMetrics.heightPixels)
            screenWidth = Math.round(displayMetrics.widthPixels * scale) / 2 * 2
            screenHeight = Math.round(displayMetrics.heightPixels * scale) / 2 * 2
            screenDensity = minOf(displayMetrics.densityDpi, 240)
            
            Log.d("ScreenCaptureModule", "Using dimensions: ${screenWidth}x${screenHeight}, density: $screenDensity")

            mediaProjectionManager =
                reactApplicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

            val captureIntent = mediaProjectionManager?.createScreenCaptureIntent()

            if (captureIntent != null) {
                Log.d("ScreenCaptureModule", "Starting activity for result")
                // Shows the system consent dialog. The answer arrives through
                // MainActivity.onActivityResult with this request code.
                activity.startActivityForResult(captureIntent, CAPTURE_REQUEST_CODE)
            } else {
                Log.e("ScreenCaptureModule", "Failed to create capture intent")
                promise.reject("INTENT_CREATION_FAILED", "Failed to create screen capture intent")
            }
        } catch (e: Exception) {
            Log.e("ScreenCaptureModule", "Exception in startScreenCapture: ${e.message}", e)
            promise.reject("INIT_ERROR", "Failed to initialize: ${e.message}")
        }
    }

    @ReactMethod
    fun stopScreenCapture() {
        try {
            try {
                // A failure here is only logged. The event below still reports stopped=true.
                ScreenCaptureService.stopService(reactApplicationContext)
                Log.d("ScreenCaptureModule", "Foreground service stopped - all resources cleaned up")
            } catch (e: Exception) {
                Log.e("ScreenCaptureModule", "Error stopping service", e)
            }
            mediaProjection = null

            val event = Arguments.createMap().apply {
                putBoolean("stopped", true)
                // Empty string when no recording path was set during this module's lifetime.
                putString("videoPath", videoPath ?: "")
            }
            sendEvent("ScreenCaptureStopped", event)
            Log.d("ScreenCaptureModule", "Screen capture stopped successfully")
        } catch (e: Exception) {
            Log.e("ScreenCaptureModule", "Error in stopScreenCapture", e)
            e.printStackTrace()
            val event = Arguments.createMap().apply {
                putBoolean("stopped", false)
                putString("error", e.message)
            }
            sendEvent("ScreenCaptureStopped", event)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("ScreenCaptureModule", "onActivityResult called: requestCode=$requestCode, resultCode=$resultCode")
        
        if (requestCode == CAPTURE_REQUEST_CODE) {
            // Cleared before any outcome, so the promise is settled at most once, even if the
            // result arrives again.
            val promise = pendingPromise
            pendingPromise = null
            
            if (promise == null) {
                Log.w("ScreenCaptureModule", "Promise is null, ignoring result")
                return
            }
            
            // Both conditions are required. The intent carries the grant that the service turns
            // into a projection.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.d("ScreenCaptureModule", "Permission granted, starting foreground service")
                try {
                    // App-specific external storage, which needs no storage permission. It is null
                    // when that storage is unavailable.
                    val moviesDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    Log.d("ScreenCaptureModule", "Movies dir: ${moviesDir?.absolutePath}")
                    
                    if (moviesDir == null) {
                        Log.e("ScreenCaptureModule", "Failed to get movies directory")
                        promise.reject("DIR_CREATION_FAILED", "Failed to create output directory")
                        return
                    }

                    // The millisecond timestamp keeps file names distinct across sessions, giving
                    // names like screen_capture_<millis>.mp4.
                    videoPath = File(moviesDir, "screen_capture_${System.currentTimeMillis()}.mp4").absolutePath
                    Log.d("ScreenCaptureModule", "Video path: $videoPath")

                    // Start the foreground service for screen capture
                    // DO NOT get mediaProjection here - let the service do it in its own context
                    Log.d("ScreenCaptureModule", "Starting foreground service for screen capture")
                    
                    try {
                        ScreenCaptureService.startService(
                            reactApplicationContext,
                            resultCode,
                            data,
                            videoPath!!,
                            screenWidth,
                            screenHeight,
                            screenDensity
                        )
                        Log.d("ScreenCaptureModule", "Foreground service started successfully - will create VirtualDisplay in service context")
                    } catch (e: Exception) {
                        Log.e("ScreenCaptureModule", "Failed to start foreground service", e)
                        promise.reject("SERVICE_START_FAILED", "Failed to start foreground service: ${e.message}")
                        return
                    }

                    val result = Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("message", "Screen capture started successfully via foreground service")
                        putInt("width", screenWidth)
                        putInt("height", screenHeight)
                        putInt("density", screenDensity)
                        putString("videoPath", videoPath)
                    }
                    // Resolved as soon as the service is asked to start, not once recording has
                    // been confirmed.
                    promise.resolve(result)
                    // A separate map is built because a map passed to resolve cannot be reused for
                    // emit.
                    val event = Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("message", "Screen capture started successfully via foreground service")
                        putInt("width", screenWidth)
                        putInt("height", screenHeight)
                        putInt("density", screenDensity)
                        putString("videoPath", videoPath)
                    }
                    sendEvent("ScreenCaptureStarted", event)
                    Log.d("ScreenCaptureModule", "Screen capture delegated to service successfully")
                } catch (e: Exception) {
                    Log.e("ScreenCaptureModule", "Exception in onActivityResult", e)
                    e.printStackTrace()
                    promise.reject("CAPTURE_INIT_FAILED", "Failed to initialize screen capture: ${e.message}")
                }
            } else {
                Log.w("ScreenCaptureModule", "Permission denied or cancelled")
                promise.reject("PERMISSION_DENIED", "User denied screen capture permission")
            }
        }
    }

    /**
     * Emit failures, for example when no JavaScript instance is active, are only printed. They
     * never interrupt the capture flow.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
