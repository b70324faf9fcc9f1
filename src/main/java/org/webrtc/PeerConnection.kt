/*
 * Adapts a native webrtc-java RTCPeerConnection to an org.webrtc-shaped API. Config and ICE-server
 * builders wrap native types, and offer, answer and description calls forward to the native
 * connection through bridge observers that turn native callbacks and SDP types back into this
 * API's. A private closed flag, guarded by the instance monitor, is shared by createDataChannel
 * and close: no channel is created after close, and native close runs at most once. Media
 * constraints are accepted but never forwarded.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

class PeerConnection(internal val native: RTCPeerConnection) {

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    // webrtc-java's names: the factory maps RTCSignalingState by name
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    enum class IceTransportsType { RELAY, ALL }

    // webrtc-java is Unified Plan only and gathers once: both are kept, not passed on
    enum class SdpSemantics { UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE }

    /**
     * Holds the ICE servers plus three settings defaulting to ALL, UNIFIED_PLAN and GATHER_ONCE;
     * nothing in this class reads them.
     */
    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType: IceTransportsType = IceTransportsType.ALL
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    class IceServer(internal val native: RTCIceServer) {
        companion object {
            fun builder(urls: List<String>): Builder = Builder(urls)
        }

        /**
         * Username and password start as empty strings, so a server built without credentials
         * still sets both on the native RTCIceServer.
         */
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            /**
             * Each call builds a fresh native RTCIceServer from the builder's current values, so
             * one builder can make several servers.
             */
            fun createIceServer(): IceServer = IceServer(RTCIceServer().also {
                it.urls = urls
                it.username = username
                it.password = password
            })
        }
    }

    private var closed = false

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
    }

    // webrtc-java crashes on a channel asked of a closed connection: it fails here instead, as close can't run meanwhile
    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel {
        // Throws IllegalStateException rather than reaching the native call once close has run.
        check(!closed) { "peer connection closed" }
        // Only ordered and negotiated are copied to the native init.
        val rtcInit = RTCDataChannelInit().also {
            it.ordered = init.ordered
            it.negotiated = init.negotiated
        }
        return DataChannel(native.createDataChannel(label, rtcInit))
    }

    // Media constraints have no counterpart: DTLS is always on
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // The constraints argument is ignored; each call uses default offer options and a new
        // bridge for the observer.
        native.createOffer(RTCOfferOptions(), createBridge(observer))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        native.createAnswer(RTCAnswerOptions(), createBridge(observer))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        native.setLocalDescription(sdp.toNative(), setBridge(observer))
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        native.setRemoteDescription(sdp.toNative(), setBridge(observer))
    }

    fun addIceCandidate(candidate: IceCandidate) {
        // Rebuilds a native candidate in the order mid, m-line index, SDP text.
        native.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
    }

    // Android's close may be called again from any thread; webrtc-java's frees the connection, so it runs once
    @Synchronized
    fun close() {
        // Second and later calls return here without touching the native connection.
        if (closed) return
        // Set before the native close, so even if that close throws, a later call still will not
        // run it again.
        closed = true
        native.close()
    }

    /**
     * Success is converted through toType into this API's SessionDescription; a failure's message,
     * possibly null, is passed through unchanged.
     */
    private fun createBridge(observer: SdpObserver) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            observer.onCreateSuccess(SessionDescription(description.sdpType.toType(), description.sdp))
        }

        override fun onFailure(error: String?) {
            observer.onCreateFailure(error)
        }
    }

    private fun setBridge(observer: SdpObserver) = object : SetSessionDescriptionObserver {
        override fun onSuccess() {
            observer.onSetSuccess()
        }

        override fun onFailure(error: String?) {
            observer.onSetFailure(error)
        }
    }

    /**
     * The when must cover every SessionDescription.Type, so adding a type fails to compile until
     * it is mapped here.
     */
    private fun SessionDescription.toNative() = RTCSessionDescription(
        when (type) {
            SessionDescription.Type.OFFER -> RTCSdpType.OFFER
            SessionDescription.Type.PRANSWER -> RTCSdpType.PR_ANSWER
            SessionDescription.Type.ANSWER -> RTCSdpType.ANSWER
            SessionDescription.Type.ROLLBACK -> RTCSdpType.ROLLBACK
        },
        description,
    )

    /**
     * The exact reverse of toNative, so a description's type survives a round trip through native
     * code.
     */
    private fun RTCSdpType.toType() = when (this) {
        RTCSdpType.OFFER -> SessionDescription.Type.OFFER
        RTCSdpType.PR_ANSWER -> SessionDescription.Type.PRANSWER
        RTCSdpType.ANSWER -> SessionDescription.Type.ANSWER
        RTCSdpType.ROLLBACK -> SessionDescription.Type.ROLLBACK
    }
}
