// Stand-in for WebRTC's native engine (libjingle_peerconnection_so), which cannot load on a desktop
// JVM: Mockito takes the place of the factory, EGL, the capture thread, the codec factories and the
// screen capturer. It answers SDP calls at once, as the engine would; ICE events are for the caller
// to send through [observer]. Static and construction mocks hold only on the thread that made them.
package com.pelledex.stubs

import java.io.Closeable

import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyList
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.RETURNS_SELF
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.mockStatic
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper

class WebRtcEngine(offerSdp: String) : Closeable {

    val peerConnection: PeerConnection = mock(PeerConnection::class.java)
    val factory: PeerConnectionFactory = mock(PeerConnectionFactory::class.java, RETURNS_MOCKS)
    /** The observer the module gave its last PeerConnection. */
    var observer: PeerConnection.Observer? = null

    private val statics = listOf(
        mockStatic(PeerConnectionFactory::class.java), mockStatic(EglBase::class.java), mockStatic(SurfaceTextureHelper::class.java)
    )
    private val encoders = mockConstruction(DefaultVideoEncoderFactory::class.java)
    private val decoders = mockConstruction(DefaultVideoDecoderFactory::class.java)
    val capturers = mockConstruction(ScreenCapturerAndroid::class.java)

    init {
        val builder = mock(PeerConnectionFactory.Builder::class.java, RETURNS_SELF)
        doAnswer { factory }.`when`(builder).createPeerConnectionFactory()
        statics[0].`when`<Any> { PeerConnectionFactory.builder() }.thenReturn(builder)
        statics[1].`when`<Any> { EglBase.create() }.thenReturn(mock(EglBase::class.java, RETURNS_MOCKS))
        statics[2].`when`<Any> { SurfaceTextureHelper.create(any(), any()) }.thenReturn(mock(SurfaceTextureHelper::class.java))
        doAnswer { observer = it.getArgument(2); peerConnection }
            .`when`(factory).createPeerConnection(anyList<PeerConnection.IceServer>(), any(), any<PeerConnection.Observer>())
        doAnswer { it.getArgument<SdpObserver>(0).onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, offerSdp)) }
            .`when`(peerConnection).createOffer(any(), any())
        doAnswer { it.getArgument<SdpObserver>(0).onSetSuccess() }.`when`(peerConnection).setLocalDescription(any(), any())
        doAnswer { it.getArgument<SdpObserver>(0).onSetSuccess() }.`when`(peerConnection).setRemoteDescription(any(), any())
    }

    override fun close() { (statics + encoders + decoders + capturers).forEach { it.close() } }
}
