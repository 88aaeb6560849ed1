/*
 * Runs WebRTCLiveModule against a local signalling server and a mocked WebRTC engine. goLive plays
 * JavaScript, the consent screen and the service start. The tests then take the viewer's side,
 * checking what crosses the socket and what the module asks of the peer connection and capturer.
 * Many steps happen off the test thread, so checks wait through awaitValue while the main looper
 * runs.
 */
package com.pelledex

import android.app.Activity
import android.content.Intent
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.pelledex.stubs.RecordingReactContext
import com.pelledex.stubs.SignallingServer
import com.pelledex.stubs.Viewer
import com.pelledex.stubs.WebRtcEngine
import com.pelledex.stubs.awaitValue

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyList
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class WebRTCLiveModuleTest {

    companion object {
        /**
         * An offer with VP8, VP9, H264 and rtx payloads plus bitrate lines, so optimizeSdp has
         * something to reorder, rewrite and drop; it ends in CRLF.
         */
        val OFFER = listOf(
            "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102 97", "c=IN IP4 0.0.0.0", "b=AS:500", "a=mid:0",
            "a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:102 H264/90000", "a=rtpmap:97 rtx/90000",
            "a=x-google-max-bitrate:800", ""
        ).joinToString("\r\n")
    }

    private val app = RuntimeEnvironment.getApplication()
    private val context = RecordingReactContext(app)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = ScreenCapturePackage().createNativeModules(context)[1] as WebRTCLiveModule
    private val promise = mock(Promise::class.java)
    private val server = SignallingServer()
    private val engine = WebRtcEngine(OFFER)

    /**
     * Both are closed after every test, so no server outlives its test.
     */
    @After fun close() { engine.close(); server.close() }

    /**
     * Polls until the mock has a call to that method, then returns the latest such call.
     */
    private fun lastCall(mock: Any, method: String) =
        awaitValue { mockingDetails(mock).invocations.lastOrNull { it.method.name == method } }

    /** Goes live as JavaScript and the system would, up to the sender's joins. */
    private fun goLive() {
        context.onHostResume(activity)
        module.startLive(server.url, "room1", promise)
        val request = shadowOf(activity).nextStartedActivityForResult.requestCode
        // Consent for live streaming reaches the module through the context's activity listeners,
        // not MainActivity.
        context.onActivityResult(activity, request, Activity.RESULT_OK, Intent())
        // Starting the service triggers onServiceReady, and with it capture.
        Robolectric.buildService(WebRTCLiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits for the module to construct its screen capturer.
        val capturer = awaitValue { engine.capturers.constructed().firstOrNull() }
        verify(capturer).startCapture(any(Int::class.java), any(Int::class.java), any(Int::class.java))
        // Joins on "connected" and once the screen track exists.
        awaitValue { server.received.filter { it.first == "sender" && it.second.getString("type") == "join" }.takeIf { it.size == 2 } }
    }

    @Test
    fun goLiveNegotiatesWithTheReceiverAndResolvesOnIceConnected() {
        goLive()
        assertEquals("room1", server.await("sender", "join").getString("room"))
        Viewer(server.url, "room1").use { viewer ->
            val offer = viewer.await("offer").getString("sdp")
            // The viewer receives the offer after optimizeSdp, and the same text is the local
            // description; argument 1 is the SDP, after the observer.
            assertEquals(module.optimizeSdp(OFFER), offer)
            assertEquals(offer, (lastCall(engine.peerConnection, "setLocalDescription").getArgument<SessionDescription>(1)).description)

            viewer.send(JSONObject().put("type", "answer").put("sdp", "v=0\r\nanswer"))
            // The viewer's answer becomes the remote description unchanged, typed ANSWER.
            val answer = lastCall(engine.peerConnection, "setRemoteDescription").getArgument<SessionDescription>(1)
            assertEquals(SessionDescription.Type.ANSWER to "v=0\r\nanswer", answer.type to answer.description)

            // A local candidate goes to the viewer wrapped in a candidate object, and a candidate
            // from the viewer reaches addIceCandidate.
            engine.observer!!.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host"))
            assertEquals("candidate:1 1 udp 1 127.0.0.1 5000 typ host", viewer.await("ice-candidate").getJSONObject("candidate").getString("candidate"))
            viewer.send(JSONObject().put("type", "ice-candidate").put("candidate", JSONObject().put("candidate", "candidate:2").put("sdpMid", "0").put("sdpMLineIndex", 0)))
            assertEquals("candidate:2", lastCall(engine.peerConnection, "addIceCandidate").getArgument<IceCandidate>(0).sdp)

            // ICE reaching CONNECTED resolves the start promise and emits liveStarted.
            engine.observer!!.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
            verify(promise).resolve(true)
            context.awaitEvent("liveStarted")
        }
    }

    @Test
    fun stopLiveLeavesTheRoomAndReleasesEverything() {
        goLive()
        Viewer(server.url, "room1").use { viewer ->
            viewer.await("offer")
            val stopped = mock(Promise::class.java)
            // stopLive may settle its promise later, so the test waits for any call before
            // verifying it.
            module.stopLive(stopped)
            awaitValue { mockingDetails(stopped).invocations.firstOrNull() }
            verify(stopped).resolve(true)
            // Stopping sends leave, so the server tells the viewer peer-left; then the peer
            // connection, capturer and service are all released.
            server.await("sender", "leave")
            viewer.await("peer-left")
            verify(engine.peerConnection).dispose()
            val capturer = engine.capturers.constructed()[0]
            verify(capturer).stopCapture()
            verify(capturer).dispose()
            assertEquals(WebRTCLiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            context.awaitEvent("wsDisconnected")
        }
    }

    @Test
    fun optimizeSdpPrefersVp9ThenH264AndRewritesBitrateAndContentHints() {
        val lines = module.optimizeSdp(OFFER).split("\r\n")
        // Payload order after rewriting is VP9 98, then H264 102, then VP8 96, with rtx 97 kept
        // last.
        val video = lines.indexOf("m=video 9 UDP/TLS/RTP/SAVPF 98 102 96 97")
        // Right after the m=video line come a 4000 kbps session bandwidth, the screen content hint
        // and a 3000 kbps start bitrate. The old 500 line and any max or min bitrate lines are
        // gone.
        assertEquals(listOf("b=AS:4000", "a=content:screen", "a=x-google-start-bitrate:3000"), lines.subList(video + 1, video + 4))
        assertFalse(lines.any { it == "b=AS:500" || it.startsWith("a=x-google-max-bitrate") || it.startsWith("a=x-google-min-bitrate") })
        // Splitting a CRLF-terminated SDP leaves an empty last line, which shows the trailing CRLF
        // survives.
        assertTrue(OFFER.endsWith("\r\n") && lines.last().isEmpty())

        val audioOnly = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nb=AS:64\r\n"
        // With no video section, the SDP comes back unchanged.
        assertEquals(audioOnly, module.optimizeSdp(audioOnly))
    }

    @Test
    fun deniedConsentRejects() {
        context.onHostResume(activity)
        module.startLive(server.url, "room1", promise)
        // 2001 is passed directly as the live consent request code.
        context.onActivityResult(activity, 2001, Activity.RESULT_CANCELED, null)
        verify(promise).reject("PERMISSION_DENIED", "Screen capture permission denied")
    }

    @Test
    fun anotherSenderStartsNoOfferAndPingsArePonged() {
        goLive()
        // A second client joining as sender, rather than receiver, must not start an offer.
        Viewer(server.url, "room1", role = "sender").use {
            server.await("sender", "join")
            // A pong from a sender shows the keep-alive is answered.
            server.ping()
            server.await("sender", "pong")
            // Runs anything posted to the main looper before checking that no peer connection was
            // created.
            shadowOf(Looper.getMainLooper()).idle()
            verify(engine.factory, never()).createPeerConnection(anyList<PeerConnection.IceServer>(), any(), any<PeerConnection.Observer>())
        }
    }
}
