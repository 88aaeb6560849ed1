/*
 * Streams the device screen as a WebRTC video track to a remote receiver, using a WebSocket
 * signaling server, as a React Native module. startLive asks for screen-capture permission, and
 * the activity result opens the WebSocket and starts a foreground service. The service's ready
 * callback then starts screen capture. Signaling messages that report a receiver trigger
 * createOffer, which builds a fresh PeerConnection, rewrites the offer SDP and sends it; the
 * answer and ICE candidates come back through handleSignalingMessage. Request state travels
 * through the pending* fields, most WebRTC work is posted to the main looper, and progress reaches
 * JavaScript as device events.
 */
package com.pelledex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Registered as an ActivityEventListener so the screen-capture permission result started from
 * startLive comes back through onActivityResult.
 */
class WebRTCLiveModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    internal val TAG = "WebRTCLive"

    /**
     * WebRTC setup, offer creation, answer and candidate handling and teardown are all posted
     * here, which keeps them ordered with respect to each other even when triggered from the
     * WebSocket thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lets handleActivityResult ignore activity results that belong to other requests.
     */
    private val LIVE_REQUEST_CODE = 2001

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var localVideoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Volatile because handleSignalingMessage reads it on the WebSocket listener thread while it
     * is assigned and cleared on the main looper.
     */
    @Volatile private var localVideoTrack: VideoTrack? = null
    private var eglBase: EglBase? = null

    private var webSocket: WebSocket? = null
    private var okHttpClient: OkHttpClient? = null
    private var serverUrl: String? = null

    /**
     * These carry one startLive request through the permission dialog and the service start to the
     * capture and ICE callbacks; a later startLive overwrites them.
     */
    private var pendingRoom: String? = null
    private var pendingPromise: Promise? = null
    private var pendingResultCode: Int = 0
    private var pendingData: Intent? = null

    /**
     * Set when an offer chain starts and reset on each success, failure and exception path in
     * createOffer, so overlapping receiver notifications produce at most one offer at a time.
     */
    private val isCreatingOffer = AtomicBoolean(false)

    init {
        reactApplicationContext.addActivityEventListener(this)
        // The service reports readiness here; capture starts only if a permission result has
        // already been stored in pendingData, otherwise the callback returns without doing
        // anything.
        WebRTCLiveService.setLiveCallback(object : WebRTCLiveService.LiveCallback {
            override fun onServiceReady(service: WebRTCLiveService) {
                val data = pendingData ?: return
                // Falls back to the room name "default" when no room is pending.
                val room = pendingRoom ?: "default"
                emitLog("前台服务已启动")
                mainHandler.post {
                    try { startScreenCaptureInternal(pendingResultCode, data, room) }
                    catch (e: Exception) { Log.e(TAG, "Failed to start capture in service", e); pendingPromise?.reject("CAPTURE_ERROR", e.message) }
                }
            }
        })
    }

    override fun getName(): String {
        return "WebRTCLiveModule"
    }

    /**
     * Idempotent: the factory and EGL context are created once and kept, since stopLive does not
     * dispose them, so a later startLive reuses them.
     */
    private fun initPeerConnectionFactory() {
        if (peerConnectionFactory != null) return
        Log.d(TAG, "Initializing PeerConnectionFactory...")
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(reactApplicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        // The same EGL context is shared by the encoder and decoder factories and later by the
        // capture SurfaceTextureHelper, so captured frames can reach the encoder.
        eglBase = EglBase.create()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()
        Log.d(TAG, "PeerConnectionFactory initialized")
    }

    /**
     * Only requests permission; the promise is stored and settles later, either rejected on denial
     * or capture error, or resolved when ICE reaches CONNECTED or COMPLETED.
     */
    @ReactMethod
    fun startLive(wsUrl: String, room: String, promise: Promise) {
        try {
            initPeerConnectionFactory()
            serverUrl = wsUrl
            pendingRoom = room
            pendingPromise = promise
            val activity = reactApplicationContext.currentActivity
            if (activity == null) { promise.reject("NO_ACTIVITY", "Activity not available"); return }
            val mpm = reactApplicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val captureIntent = mpm.createScreenCaptureIntent()
            emitLog("请求屏幕共享权限...")
            // The result arrives in onActivityResult under LIVE_REQUEST_CODE.
            activity.startActivityForResult(captureIntent, LIVE_REQUEST_CODE)
        } catch (e: Exception) { Log.e(TAG, "startLive failed", e); promise.reject("START_LIVE_ERROR", e.message) }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        handleActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {}

    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != LIVE_REQUEST_CODE) return
        val promise = pendingPromise
        // Success needs RESULT_OK, an intent and a stored promise; anything else takes the denial
        // branch, which rejects any pending promise and clears the pending room.
        if (resultCode == Activity.RESULT_OK && data != null && promise != null) {
            Log.d(TAG, "Screen permission granted, starting foreground service...")
            try {
                // The projection intent is kept until the service reports ready, because capture
                // is started from that callback rather than here.
                pendingResultCode = resultCode; pendingData = data
                // The socket is opened before the service starts, so the server's "connected"
                // message can trigger a join while capture is still being set up.
                initWebSocket(serverUrl ?: "ws://192.168.3.227:9000")
                WebRTCLiveService.startService(reactApplicationContext)
                emitLog("正在启动前台服务...")
            } catch (e: Exception) { Log.e(TAG, "Failed to start service", e); promise.reject("CAPTURE_ERROR", e.message); pendingPromise = null }
        } else { Log.w(TAG, "Screen permission denied"); emitLog("屏幕权限被拒绝"); promise?.reject("PERMISSION_DENIED", "Screen capture permission denied"); pendingPromise = null; pendingRoom = null }
    }

    /**
     * Posts the teardown so it runs after any queued WebRTC work: send leave, close the socket
     * with the normal-closure code 1000, dispose the connection, then the capturer, helper, track
     * and source, and finally stop the service.
     */
    @ReactMethod
    fun stopLive(promise: Promise) {
        mainHandler.post {
            try {
                Log.d(TAG, "Stopping live...")
                if (webSocket != null) { val leaveMsg = JSONObject(); leaveMsg.put("type", "leave"); sendWsMessage(leaveMsg) }
                webSocket?.close(1000, "stop"); webSocket = null
                peerConnection?.dispose(); peerConnection = null
                isCreatingOffer.set(false)
                // stopCapture failures are swallowed so the rest of the teardown still runs.
                try { videoCapturer?.stopCapture() } catch (e: Exception) {}
                videoCapturer?.dispose(); videoCapturer = null
                surfaceTextureHelper?.dispose(); surfaceTextureHelper = null
                localVideoTrack?.dispose(); localVideoSource?.dispose()
                localVideoSource = null; localVideoTrack = null
                try { WebRTCLiveService.stopService(reactApplicationContext) } catch (e: Exception) {}
                Log.d(TAG, "Live stopped"); promise.resolve(true)
            } catch (e: Exception) { promise.reject("STOP_LIVE_ERROR", e.message) }
        }
    }

    /**
     * Returns early when a capturer already exists, so a repeated service-ready callback does not
     * open a second capture.
     */
    private fun startScreenCaptureInternal(resultCode: Int, data: Intent?, room: String) {
        if (videoCapturer != null) { Log.d(TAG, "Screen capture already started, skipping"); return }
        mainHandler.post {
            try {
                isCreatingOffer.set(false)
                Log.d(TAG, "startScreenCaptureInternal resultCode=$resultCode")
                val metrics = DisplayMetrics()
                val activity = reactApplicationContext.currentActivity
                // Without an activity the capture size falls back to 720x1280 at high density;
                // otherwise it is the full real display size, for example 1080x2400 captured at 30
                // fps.
                if (activity != null) { activity.windowManager.defaultDisplay.getRealMetrics(metrics) }
                else { metrics.widthPixels = 720; metrics.heightPixels = 1280; metrics.densityDpi = DisplayMetrics.DENSITY_HIGH }
                val width = metrics.widthPixels; val height = metrics.heightPixels; val fps = 30
                Log.d(TAG, "Screen: ${width}x${height}, density=${metrics.densityDpi}, fps=$fps")
                // The track id "screen_track" is what the remote side will see on the sent track.
                localVideoSource = peerConnectionFactory!!.createVideoSource(false)
                localVideoTrack = peerConnectionFactory!!.createVideoTrack("screen_track", localVideoSource)
                // When the projection ends, only a liveStopped event with reason
                // projection_stopped is emitted; stopLive must still be called to release
                // resources.
                videoCapturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
                    override fun onStop() { Log.d(TAG, "MediaProjection stopped"); mainHandler.post { sendEvent("liveStopped", mapOf("reason" to "projection_stopped")) } }
                })
                // Frames arrive on a thread named CaptureThread and feed the video source's
                // capturerObserver; initialize must come before startCapture.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                videoCapturer!!.initialize(surfaceTextureHelper, reactApplicationContext, localVideoSource!!.capturerObserver)
                videoCapturer!!.startCapture(width, height, fps)
                Log.d(TAG, "Screen capture started (${width}x${height}@${fps}fps)")
                emitLog("屏幕采集已启动 (${width}x${height})")
                // peer-joined and room-info only lead to an offer once localVideoTrack is set, so
                // this join, sent after the track exists, gives the server's replies a chance to
                // start createOffer.
                if (webSocket != null) {
                    emitLog("屏幕就绪，发送 join 通知服务器")
                    val joinMsg = JSONObject(); joinMsg.put("type", "join"); joinMsg.put("role", "sender"); joinMsg.put("room", room); sendWsMessage(joinMsg)
                }
            } catch (e: Exception) { Log.e(TAG, "startScreenCaptureInternal failed", e); pendingPromise?.reject("CAPTURE_ERROR", e.message) }
        }
    }

    private fun initWebSocket(wsUrl: String) {
        // A read timeout of 0 disables it, so a quiet signaling socket is not dropped; server
        // "ping" messages are answered with "pong" in handleSignalingMessage.
        okHttpClient = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        val request = Request.Builder().url(wsUrl).build()
        // These listener callbacks run on OkHttp's thread, which is why the handlers they reach
        // post their WebRTC work to mainHandler.
        webSocket = okHttpClient!!.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) { Log.d(TAG, "WS connected"); emitLog("WS 已连接"); sendEvent("wsConnected", null) }
            override fun onMessage(ws: WebSocket, text: String) {
                Log.d(TAG, "WS recv: $text")
                try { handleSignalingMessage(JSONObject(text)) } catch (e: Exception) { Log.e(TAG, "WS parse error", e) }
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { emitLog("WS 已关闭"); sendEvent("wsDisconnected", null) }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { Log.e(TAG, "WS error", t); emitLog("WS 错误: ${t.message}"); sendEvent("wsError", mapOf("error" to (t.message ?: "unknown"))) }
        })
        Log.d(TAG, "WS connecting to $wsUrl"); emitLog("WS 连接中...")
    }

    /**
     * A silent no-op when no socket is open, for example after stopLive.
     */
    internal fun sendWsMessage(json: JSONObject) { webSocket?.send(json.toString()) }

    /**
     * A message without a string "type" throws and is only logged; types not listed below are
     * ignored.
     */
    private fun handleSignalingMessage(msg: JSONObject) {
        try {
            when (msg.getString("type")) {
                "connected" -> { emitLog("已连接: clientId=${msg.optString("clientId")}"); val room = pendingRoom ?: "default"; val joinMsg = JSONObject(); joinMsg.put("type", "join"); joinMsg.put("role", "sender"); joinMsg.put("room", room); sendWsMessage(joinMsg); emitLog("已加入房间: $room") }
                "peer-joined" -> { val peerRole = msg.optString("peerRole", ""); emitLog("Peer 加入: $peerRole"); if (peerRole == "receiver" && localVideoTrack != null) { createOffer() } }
                "peer-left" -> { emitLog("Peer 离开") }
                "room-info" -> { val peers = msg.optJSONArray("peers"); val hasReceiver = (0 until (peers?.length() ?: 0)).any { peers?.getJSONObject(it)?.optString("role") == "receiver" }; emitLog("房间成员: ${peers?.length() ?: 0}"); if (hasReceiver && localVideoTrack != null) { createOffer() } }
                "answer" -> { val sdp = msg.getString("sdp"); emitLog("收到 Answer (${sdp.length} 字符)"); setAnswer(sdp) }
                "ice-candidate" -> { addIceCandidate(msg.getJSONObject("candidate")) }
                "error" -> { emitLog("信令错误: ${msg.optString("message")}") }
                "ping" -> { val pong = JSONObject(); pong.put("type", "pong"); sendWsMessage(pong) }
            }
        } catch (e: Exception) { Log.e(TAG, "handleSignalingMessage error", e); emitLog("信令处理错误: ${e.message}") }
    }

    /**
     * Each offer disposes any existing PeerConnection and builds a new one, so a second receiver
     * notification replaces the earlier session instead of adding one.
     */
    private fun createOffer() {
        if (!isCreatingOffer.compareAndSet(false, true)) { Log.d(TAG, "createOffer already in progress, skipping"); return }
        mainHandler.post {
            try {
                peerConnection?.dispose(); peerConnection = null
                createPeerConnection()
                // If the factory returned no connection, the flag is cleared so a later receiver
                // event can try again.
                val pc = peerConnection ?: run { isCreatingOffer.set(false); return@post }
                Log.d(TAG, "Creating offer...")
                pc.createOffer(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        try {
                            Log.d(TAG, "Offer created: ${sdp.type}")
                            val rawSdp = sdp.description
                            logSdpCodecs(rawSdp)
                            // The rewritten SDP is used both as the local description and in the
                            // sent offer, so both peers negotiate from the same text.
                            val opt = optimizeSdp(rawSdp)
                            pc.setLocalDescription(object : SdpObserver {
                                override fun onCreateSuccess(sessionDescription: SessionDescription?) { }
                                // The offer is sent only after the local description is applied,
                                // and the flag is cleared first so a new receiver event can start
                                // another offer.
                                override fun onSetSuccess() { isCreatingOffer.set(false); emitLog("已设置本地 SDP"); val json = JSONObject(); json.put("type", "offer"); json.put("sdp", opt); sendWsMessage(json); emitLog("已发送 Offer") }
                                override fun onCreateFailure(error: String?) { isCreatingOffer.set(false); emitLog("设置本地 SDP 失败: $error") }
                                override fun onSetFailure(error: String?) { isCreatingOffer.set(false); emitLog("设置本地 SDP 失败: $error") }
                            }, SessionDescription(SessionDescription.Type.OFFER, opt))
                        } catch (e: Exception) { Log.e(TAG, "onCreateSuccess error", e); isCreatingOffer.set(false) }
                    }
                    override fun onCreateFailure(error: String?) { Log.e(TAG, "createOffer failed: $error"); emitLog("Offer 创建失败: $error"); isCreatingOffer.set(false) }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) { isCreatingOffer.set(false) }
                }, MediaConstraints())
            } catch (e: Exception) { Log.e(TAG, "createOffer exception", e); isCreatingOffer.set(false) }
        }
    }

    private fun createPeerConnection() {
        // Only STUN servers are listed and no TURN relay, so the connection depends on a direct or
        // STUN-discovered path.
        val iceServers = listOf(PeerConnection.IceServer("stun:stun.l.google.com:19302"), PeerConnection.IceServer("stun:stun1.l.google.com:19302"))
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
        peerConnection = peerConnectionFactory!!.createPeerConnection(iceServers, constraints, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) { emitLog("信令: $state") }
            // This is where startLive's stored promise resolves and liveStarted is emitted, on
            // entry to CONNECTED or COMPLETED.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) { emitLog("ICE: $state"); sendEvent("iceState", mapOf("state" to (state?.name ?: "UNKNOWN"))); if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) { pendingPromise?.resolve(true); sendEvent("liveStarted", null) } }
            // The candidate is sent as {candidate, sdpMid, sdpMLineIndex}, the same shape
            // addIceCandidate reads; the log shows at most its first 60 characters.
            override fun onIceCandidate(candidate: IceCandidate?) { candidate?.let { emitLog("本地ICE: ${it.sdp.substring(0, Math.min(60, it.sdp.length))}"); val json = JSONObject(); json.put("type", "ice-candidate"); val c = JSONObject(); c.put("candidate", it.sdp); c.put("sdpMid", it.sdpMid); c.put("sdpMLineIndex", it.sdpMLineIndex); json.put("candidate", c); sendWsMessage(json) } }
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) { emitLog("ICE收集: $state") }
            override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) { }
            override fun onRemoveStream(stream: MediaStream?) { }
            override fun onAddStream(stream: MediaStream?) { }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) { }
            override fun onDataChannel(dataChannel: DataChannel?) { }
            override fun onRenegotiationNeeded() { }
            override fun onIceConnectionReceivingChange(receiving: Boolean) { }
        })
        // Without a track (capture not started) the connection is created with no media to send.
        localVideoTrack?.let { track ->
            val sender = peerConnection?.addTrack(track)
            sender?.let { s ->
                val params = s.parameters
                if (params != null) {
                    // Each encoding gets 2 to 4 Mbps and a 30 fps cap, which matches the capture
                    // rate and the 4000 kbps SDP target.
                    for (encoding in params.encodings) { encoding.minBitrateBps = 2000000; encoding.maxBitrateBps = 4000000; encoding.maxFramerate = 30 }
                    s.setParameters(params)
                }
            }
            emitLog("已添加 video track")
        }
        emitLog("PeerConnection 已创建")
    }

    /**
     * Applied to whatever connection currently exists; when there is none, the call is skipped.
     */
    private fun setAnswer(sdp: String) {
        mainHandler.post {
            try {
                peerConnection?.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(sessionDescription: SessionDescription?) { }
                    override fun onSetSuccess() { emitLog("Answer 设置成功") }
                    override fun onCreateFailure(error: String?) { }
                    override fun onSetFailure(error: String?) { emitLog("Answer 设置失败: $error") }
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            } catch (e: Exception) { Log.e(TAG, "setAnswer exception", e) }
        }
    }

    private fun addIceCandidate(candidate: JSONObject) {
        mainHandler.post {
            try {
                // A missing sdpMLineIndex becomes -1 and a missing sdpMid an empty string, while a
                // missing candidate string throws and is only logged.
                peerConnection?.addIceCandidate(IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex", -1), candidate.getString("candidate")))
            } catch (e: Exception) { Log.e(TAG, "addIceCandidate error", e) }
        }
    }

    /**
     * Diagnostic only: logs the payload type to codec mapping of the first video section.
     */
    internal fun logSdpCodecs(sdp: String) {
        val lines = sdp.split(Regex("\r?\n"))
        val mVideoIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (mVideoIdx == -1) return
        // An m-line reads "m=video <port> <proto> <pt...>", so dropping three fields leaves the
        // payload types; "m=video 9 UDP/TLS/RTP/SAVPF 96 98" gives [96, 98].
        val payloadTypes = lines[mVideoIdx].trim().split(" ").drop(3).map { it.trim() }
        Log.d(TAG, "SDP payload types: ${payloadTypes.joinToString(", ")}")
        for (pt in payloadTypes) {
            val rtpmap = lines.firstOrNull { it.trimStart().startsWith("a=rtpmap:$pt ") }
            if (rtpmap != null) {
                // "a=rtpmap:96 VP8/90000" yields VP8; a type with no rtpmap line is not logged.
                val codecName = rtpmap.split(" ").getOrNull(1)?.split("/")?.firstOrNull() ?: "?"
                Log.d(TAG, "  PT=$pt → $codecName")
            }
        }
    }

    // Reorders video payload types (VP9, then H264, then the rest) and rewrites bitrate and content hints.
    internal fun optimizeSdp(sdp: String): String {
        try {
            val lines = sdp.split(Regex("\r?\n")).toMutableList()
            val mVideoIdx = lines.indexOfFirst { it.startsWith("m=video") }
            if (mVideoIdx == -1) return sdp

            val targetBitrateKbps = 4000

            val videoParts = lines[mVideoIdx].trim().split(" ")
            // Non-numeric entries are dropped; only the first m=video section is rewritten.
            val payloadTypes = videoParts.drop(3).mapNotNull { it.trim().toIntOrNull() }
            val vp9Pts = mutableListOf<Int>(); val h264Pts = mutableListOf<Int>(); val otherPts = mutableListOf<Int>()

            for (pt in payloadTypes) {
                // The rtpmap match is case-insensitive; retransmission or FEC payloads whose
                // rtpmap names neither codec fall into otherPts. For example 96 VP8, 98 VP9 and
                // 102 H264 come out as 98 102 96.
                val rtpmap = lines.firstOrNull { it.trimStart().startsWith("a=rtpmap:$pt ") }
                when { rtpmap?.contains("VP9", true) == true -> vp9Pts.add(pt); rtpmap?.contains("H264", true) == true -> h264Pts.add(pt); else -> otherPts.add(pt) }
            }
            val orderedPts = vp9Pts + h264Pts + otherPts
            // The m-line is rebuilt with port 9 and the UDP/TLS/RTP/SAVPF profile rather than the
            // original values in those fields.
            if (orderedPts.isNotEmpty()) { lines[mVideoIdx] = "m=video 9 UDP/TLS/RTP/SAVPF ${orderedPts.joinToString(" ")}" }

            // Bandwidth lines are removed across the whole SDP, not just the video section, before
            // a single b=AS is inserted right after the video m-line.
            lines.removeAll { it.startsWith("b=AS:") || it.startsWith("b=TIAS:") }
            lines.add(mVideoIdx + 1, "b=AS:$targetBitrateKbps")
            lines.removeAll { it.trimStart().startsWith("a=x-google-max-bitrate:") || it.trimStart().startsWith("a=x-google-min-bitrate:") || it.trimStart().startsWith("a=x-google-start-bitrate:") }
            // The derived values are 4000 / 2 = 2000 kbps for the minimum and 4000 * 3 / 4 = 3000
            // kbps for the start.
            lines.add(mVideoIdx + 2, "a=x-google-min-bitrate:${targetBitrateKbps / 2}")
            lines.add(mVideoIdx + 3, "a=x-google-start-bitrate:${targetBitrateKbps * 3 / 4}")
            lines.add(mVideoIdx + 4, "a=x-google-max-bitrate:$targetBitrateKbps")

            lines.removeAll { it.trimStart().startsWith("a=x-google-max-bitrate:") || it.trimStart().startsWith("a=x-google-min-bitrate:") }
            lines.removeAll { it.trimStart().startsWith("a=content:") }
            // Any earlier a=content lines were removed first, so only this one marks the video as
            // screen content.
            lines.add(mVideoIdx + 2, "a=content:screen")

            Log.d(TAG, "SDP optimized: bitrate=${targetBitrateKbps}kbps, preferred=${if (vp9Pts.isNotEmpty()) "VP9" else if (h264Pts.isNotEmpty()) "H264" else "default"}")
            // Lines are always rejoined with CRLF, whatever the input used; a trailing empty
            // element from the split becomes a trailing CRLF.
            return lines.joinToString("\r\n")
        } catch (e: Exception) { Log.e(TAG, "optimizeSdp error, using original SDP", e) }
        // Any exception leaves the offer SDP unchanged, so offer creation continues with the
        // unmodified description.
        return sdp
    }

    /**
     * Each status message goes both to logcat and to JavaScript as a "log" event with field msg.
     */
    internal fun emitLog(msg: String) { Log.d(TAG, msg); sendEvent("log", mapOf("msg" to msg)) }

    internal fun sendEvent(eventName: String, data: Map<String, Any?>?) {
        try {
            val params = Arguments.createMap()
            // Only String, Int, Boolean, Double and null values are copied; values of any other
            // type are silently left out of the event.
            data?.forEach { (key, value) -> when (value) { is String -> params.putString(key, value); is Int -> params.putInt(key, value); is Boolean -> params.putBoolean(key, value); is Double -> params.putDouble(key, value); null -> params.putNull(key) } }
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
        } catch (e: Exception) { Log.e(TAG, "sendEvent error: $e") }
    }

    /**
     * These are no-ops; events are emitted through the device event emitter whether or not they
     * are called.
     */
    @ReactMethod fun addEventListener(eventName: String) {}
    @ReactMethod fun removeEventListener(eventName: String) {}
}
