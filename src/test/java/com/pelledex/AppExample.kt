/*
 * Drives both modules end to end, playing the system's part at each step. It answers the consent
 * activity a module started and runs the service the module asked for, taking both intents from
 * Robolectric's shadows.
 */
package com.pelledex

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.Promise
import com.pelledex.stubs.RecordingReactContext
import com.pelledex.stubs.SignallingServer
import com.pelledex.stubs.Viewer
import com.pelledex.stubs.WebRtcEngine
import com.pelledex.stubs.awaitValue
import com.pelledex.stubs.mediaProjectionGrant

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

/**
 * The start: React Native's and JavaScript's part, played on a desktop JVM. It records the screen,
 * stops, goes live to a viewer through the stand-in signalling server, and stops again, printing
 * every promise result and event. Run it with `mvn -q test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {

    /**
     * A mock whose every call prints, for example "startLive -> resolve(true)", and returns null.
     */
    private fun promise(call: String): Promise =
        mock(Promise::class.java) { println("$call -> ${it.method.name}(${it.arguments.joinToString()})"); null }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val context = RecordingReactContext(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        val modules = ScreenCapturePackage().createNativeModules(context).associateBy { it.name }

        val screenCapture = modules["ScreenCaptureModule"] as ScreenCaptureModule
        screenCapture.startScreenCapture(promise("startScreenCapture"))
        // Recording consent comes back through MainActivity's reference to the newest
        // ScreenCaptureModule, with the request code of the activity just started.
        MainActivity.screenCaptureModule!!.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, mediaProjectionGrant())
        val recording = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Robolectric only records the stop request, so the service is destroyed by hand to finish
        // and release the recorder.
        screenCapture.stopScreenCapture()
        recording.destroy()

        val live = modules["WebRTCLiveModule"] as WebRTCLiveModule
        SignallingServer().use { server ->
            WebRtcEngine("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\n").use { engine ->
                live.startLive(server.url, "demo", promise("startLive"))
                // Live consent instead reaches the module through the React context's activity
                // listeners; an empty Intent is passed as the result data.
                context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, Intent())
                // Starting the service calls the module back through onServiceReady, which begins
                // capture.
                Robolectric.buildService(WebRTCLiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
                // The sender joins twice before a viewer is let in.
                awaitValue { server.received.filter { it.second.getString("type") == "join" }.takeIf { it.size == 2 } }
                Viewer(server.url, "demo").use { viewer ->
                    println("viewer got offer:\n" + viewer.await("offer").getString("sdp"))
                    viewer.send(JSONObject().put("type", "answer").put("sdp", "v=0\r\n"))
                    // Reporting ICE as connected resolves the startLive promise.
                    engine.observer!!.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
                    live.stopLive(promise("stopLive"))
                    // The server sends peer-left to the viewer once the sender leaves the room.
                    viewer.await("peer-left")
                }
            }
        }
        context.events.forEach { (name, params) -> println("event $name $params") }
    }
}
