/*
 * Checks ScreenCaptureModule together with ScreenCaptureService under Robolectric. Consent is
 * granted or denied by answering the activity the module starts, and the recording service is
 * built from the intent the module starts. Each test can then inspect the promise, the emitted
 * events and the shadowed MediaRecorder. Every test gets a fresh context, activity, module and
 * mock promise.
 */
package com.pelledex

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Environment

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.pelledex.stubs.RecordingReactContext
import com.pelledex.stubs.mediaProjectionGrant

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = RecordingReactContext(app)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = ScreenCapturePackage().createNativeModules(context)[0] as ScreenCaptureModule
    private val promise = mock(Promise::class.java)

    /**
     * Makes the activity current, since without one startScreenCapture rejects, then returns the
     * request code of the consent activity it launched.
     */
    private fun requestConsent(): Int {
        context.onHostResume(activity)
        module.startScreenCapture(promise)
        return shadowOf(activity).nextStartedActivityForResult.requestCode
    }

    /**
     * verify demands exactly one resolve call; its argument is the result map.
     */
    private fun resolved(): ReadableMap {
        val captor = ArgumentCaptor.forClass(Any::class.java)
        verify(promise).resolve(captor.capture())
        return captor.value as ReadableMap
    }

    /**
     * Grants consent, then runs the service the module started, as the system would.
     */
    private fun startRecording(): Pair<ReadableMap, ScreenCaptureService> {
        MainActivity.screenCaptureModule!!.onActivityResult(requestConsent(), Activity.RESULT_OK, mediaProjectionGrant())
        val service = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        return resolved() to service.get()
    }

    @Test
    fun startRecordingResolvesAndRecordsTheScreenInTheForeground() {
        val (result, service) = startRecording()
        assertTrue(result.getBoolean("success"))
        val path = result.getString("videoPath")!!
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), File(path).parentFile)
        assertTrue(File(path).name.matches(Regex("screen_capture_\\d+\\.mp4")))
        assertEquals(path, context.awaitEvent("ScreenCaptureStarted")!!.getString("videoPath"))

        // The service is still in the foreground, and the recorder is running with the settings
        // the promise reported.
        assertFalse(shadowOf(service).isForegroundStopped)
        val recorder = shadowOf(service.mediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(path, recorder.outputPath)
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.videoSource)
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.videoEncoder)
        assertEquals(result.getInt("width") to result.getInt("height"), recorder.videoWidth to recorder.videoHeight)
    }

    @Test
    fun stopRecordingStopsTheServiceAndReportsTheVideoPath() {
        val (result, service) = startRecording()
        val recorder = service.mediaRecorder
        // stopScreenCapture only asks the system to stop the service. Robolectric records that
        // without destroying it, so onDestroy is called directly.
        module.stopScreenCapture()
        assertEquals(ScreenCaptureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        assertTrue(shadowOf(service).isForegroundStopped)
        // The stop event carries the same path the start promise gave.
        val stopped = context.awaitEvent("ScreenCaptureStopped")!!
        assertTrue(stopped.getBoolean("stopped"))
        assertEquals(result.getString("videoPath"), stopped.getString("videoPath"))
    }

    @Test
    fun deniedConsentRejectsAndStartsNoService() {
        module.onActivityResult(requestConsent(), Activity.RESULT_CANCELED, null)
        verify(promise).reject("PERMISSION_DENIED", "User denied screen capture permission")
        // Denied consent means no service intent at all.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun noActivityRejects() {
        // There is no onHostResume here, so the context has no current activity.
        module.startScreenCapture(promise)
        verify(promise).reject("ACTIVITY_NOT_FOUND", "Activity not found")
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp-xhdpi")
    fun largeScreensAreScaledTogetherWithin1280x720AndCappedAt240Dpi() {
        module.onActivityResult(requestConsent(), Activity.RESULT_OK, mediaProjectionGrant())
        val result = resolved()
        // A 1600x2400 portrait screen keeps its 2:3 shape.
        assertEquals(listOf(480, 720, 240), listOf(result.getInt("width"), result.getInt("height"), result.getInt("density")))
    }

    @Test
    fun aSecondResultForTheSameRequestIsIgnored() {
        val code = requestConsent()
        module.onActivityResult(code, Activity.RESULT_OK, mediaProjectionGrant())
        // Consumes the service started by the first result, so the later assertNull sees only what
        // the duplicate started.
        shadowOf(app).nextStartedService
        module.onActivityResult(code, Activity.RESULT_OK, mediaProjectionGrant())
        resolved()
        // The duplicate result neither settles the promise again nor starts another service.
        verifyNoMoreInteractions(promise)
        assertNull(shadowOf(app).nextStartedService)
    }
}
