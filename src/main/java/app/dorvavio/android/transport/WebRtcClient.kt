package app.dorvavio.android.transport

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Thin wrapper over a WebRTC [PeerConnection] with a single data channel.
 * Exposes:
 *  - a stream of incoming data-channel text messages
 *  - connection state changes and diagnostic lines
 *  - a way to send outgoing messages
 *
 * Notes:
 *  - SDP offers/answers are exchanged by the caller; local ICE candidates
 *    are sent through [signaling] to [candidateTarget].
 *  - The data channel this client creates is ordered and not pre-negotiated.
 */
class WebRtcClient(
    factory: PeerConnectionFactory,
    iceServers: IceServers,
    private val scope: CoroutineScope,
) {
    enum class ClientState {
        NEW, CONNECTING, CONNECTED, CHANNEL_OPEN, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * Unlimited capacity, so trySend does not drop messages for lack of space. receiveAsFlow hands
     * each element to only one collector.
     */
    private val incomingCh = Channel<String>(Channel.UNLIMITED)
    val incomingMessages: Flow<String> = incomingCh.receiveAsFlow()

    private val stateCh = Channel<ClientState>(Channel.UNLIMITED)
    val connectionStates: Flow<ClientState> = stateCh.receiveAsFlow()

    // Connection-diagnosis lines (ICE candidate types, state transitions)
    // for the in-app event log.
    private val diagCh = Channel<String>(Channel.UNLIMITED)
    val diagnostics: Flow<String> = diagCh.receiveAsFlow()
    private fun diag(line: String) { diagCh.trySend(line) }

    private val pc: PeerConnection

    private var dataChannel: DataChannel? = null

    // Outbound queue: messages wait here until the SCTP send buffer has
    // room; drained on every send and on `onBufferedAmountChange`.
    //
    // MAX_BUFFERED caps the SCTP `bufferedAmount` plus the next queued
    // message; once exceeded, further sends wait in `sendQueue`.
    companion object {
        /**
         * This is 4 * 1024 * 1024 = 4,194,304 bytes, compared against byte counts, not character
         * counts.
         */
        const val MAX_BUFFERED: Long = 4L * 1024 * 1024

        // Per-connection toggle read in init alongside runtime settings.
        @Volatile var relayOnly: Boolean = false
    }

    private val sendQueue: ArrayDeque<ByteArray> = ArrayDeque()

    // Trickle ICE: every candidate we generate locally gets buffered
    // here AND emitted on the signaling channel, so they can be
    // re-sent later.
    internal val localCandidates: MutableList<IceCandidate> = mutableListOf()
    var signaling: SignalingClient? = null
    var candidateTarget: String? = null

    /** Re-send every local candidate we've gathered; returns how many. */
    fun resendLocalCandidates(): Int {
        // Iterates a copy, so the loop sees a fixed list and the returned count equals the number
        // of candidates passed to sendCandidate.
        val snapshot = localCandidates.toList()
        for (c in snapshot) {
            signaling?.sendCandidate(
                to = candidateTarget,
                candidate = c.sdp,
                sdpMLineIndex = c.sdpMLineIndex,
                sdpMid = c.sdpMid,
            )
        }
        return snapshot.size
    }

    // Remote ICE candidates received before the remote description was
    // set; added to the peer connection once it is.
    private val earlyRemoteCandidates: MutableList<IceCandidate> = mutableListOf()
    /**
     * False until setRemote has completed. addRemoteCandidate buffers candidates while it is
     * false.
     */
    private var haveRemoteDescription: Boolean = false

    private val constraints = MediaConstraints().apply {
        optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Diagnostics: report the candidate type (host, srflx, relay).
            val typ = candidate.sdp.substringAfter("typ ").substringBefore(" ")
            diag("candidate: $typ")
            scope.launch {
                localCandidates.add(candidate)
                signaling?.sendCandidate(
                    to = candidateTarget,
                    candidate = candidate.sdp,
                    sdpMLineIndex = candidate.sdpMLineIndex,
                    sdpMid = candidate.sdpMid,
                )
            }
        }
        override fun onDataChannel(dc: DataChannel) {
            diag("data channel opened: ${dc.label()}")
            scope.launch { attach(dc) }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            diag("ICE: $state")
            // Both CONNECTED and COMPLETED map to CONNECTED. CHANNEL_OPEN comes only from the data
            // channel observer, never from ICE.
            val mapped = when (state) {
                PeerConnection.IceConnectionState.NEW -> ClientState.NEW
                PeerConnection.IceConnectionState.CHECKING -> ClientState.CONNECTING
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> ClientState.CONNECTED
                PeerConnection.IceConnectionState.FAILED -> ClientState.FAILED
                PeerConnection.IceConnectionState.DISCONNECTED -> ClientState.DISCONNECTED
                PeerConnection.IceConnectionState.CLOSED -> ClientState.CLOSED
            }
            stateCh.trySend(mapped)
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            diag("gathering: $state")
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}
    }

    init {
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers.current).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates are gathered in a single pass, not continually as networks change.
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            // Either the companion toggle or the app setting is enough to restrict ICE to relay
            // candidates.
            if (relayOnly || app.dorvavio.android.DorvavioSettings.relayOnly.value) {
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
            }
        }
        // createPeerConnection returns null on failure; this throws IllegalStateException out of
        // the constructor.
        pc = factory.createPeerConnection(rtcConfig, observer)
            ?: error("WebRTC peer connection creation failed")
    }

    // ─── Public API ────────────────────────────────────────────────────────

    suspend fun createOffer(): String {
        // Create the data channel before generating the offer so it is
        // part of the offer.
        val init = DataChannel.Init().apply {
            ordered = true
            negotiated = false
        }
        // The peer receives this label through onDataChannel.
        val dc = pc.createDataChannel("dorvavio", init)
        // Attached before the offer is created so the observer is registered before the channel
        // can reach OPEN.
        attach(dc)
        // Suspends until the observer reports success, or throws RuntimeException carrying the
        // failure text.
        val desc = createSdp { c -> pc.createOffer(c, constraints) }
        setLocal(desc)
        return desc.description
    }

    suspend fun createAnswer(): String {
        val desc = createSdp { c -> pc.createAnswer(c, constraints) }
        setLocal(desc)
        return desc.description
    }

    suspend fun setRemoteOffer(sdp: String) {
        val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        setRemote(desc)
    }

    suspend fun setRemoteAnswer(sdp: String) {
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        setRemote(desc)
    }

    /**
     * Adds a remote ICE candidate. If the remote description has not
     * been applied yet, the candidate is buffered and flushed as soon
     * as the remote description lands.
     */
    fun addRemoteCandidate(sdp: String, mLineIndex: Int, mid: String) {
        val candidate = IceCandidate(mid, mLineIndex, sdp)
        scope.launch {
            if (haveRemoteDescription) {
                pc.addIceCandidate(candidate)
            } else {
                earlyRemoteCandidates.add(candidate)
            }
        }
    }

    fun send(text: String) {
        val dc = dataChannel
        // Nothing is queued while the channel is not open; the caller gets NotOpen and must retry.
        if (dc == null || dc.state() != DataChannel.State.OPEN) {
            throw NotOpen()
        }
        // Locked because send runs on the caller's thread while drainSendQueue also runs from the
        // data channel's buffered-amount callback.
        synchronized(sendQueue) {
            // Stored as UTF-8 bytes so head.size is the wire size; "é" counts as 2 bytes.
            sendQueue.addLast(text.toByteArray(Charsets.UTF_8))
        }
        drainSendQueue(dc)
    }

    private fun drainSendQueue(dc: DataChannel) {
        synchronized(sendQueue) {
            while (sendQueue.isNotEmpty() && dc.state() == DataChannel.State.OPEN) {
                // Backpressure: hold the next message back while the SCTP
                // buffer is non-empty and adding it would exceed MAX_BUFFERED.
                val head = sendQueue.first()
                val currentBuffered = dc.bufferedAmount()
                // The buffer > 0 test means a message larger than MAX_BUFFERED is still sent once
                // the buffer is empty, so the queue never stalls on it. For example, 3 MiB
                // buffered plus a 2 MiB head is 5 MiB, which exceeds 4 MiB, so the head waits; 0
                // buffered plus a 6 MiB head is sent.
                if (currentBuffered > 0 && currentBuffered + head.size > MAX_BUFFERED) {
                    // Leave it in the queue; the next `onBufferedAmountChange`
                    // callback from WebRTC will wake this loop when the SCTP
                    // buffer has drained enough.
                    break
                }
                sendQueue.removeFirst()
                val buffer = java.nio.ByteBuffer.wrap(head)
                // Sent as text (binary = false) because the receiving side's onMessage drops
                // binary buffers.
                dc.send(DataChannel.Buffer(buffer, /*binary=*/ false))
            }
        }
    }

    class NotOpen : Exception("data channel not open")

    /** True while the data channel exists and is open. */
    val channelIsOpen: Boolean get() = dataChannel?.state() == DataChannel.State.OPEN

    fun close() {
        pc.close()
    }

    // ─── Internals ─────────────────────────────────────────────────────────

    private suspend fun createSdp(
        create: (SdpObserver) -> Unit,
    ): SessionDescription = suspendCancellableCoroutine { cont ->
        create(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                cont.resume(desc)
            }
            override fun onCreateFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error))
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        })
    }

    private suspend fun setLocal(desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setLocalDescription(setObserver(cont), desc)
        }
    }

    private suspend fun setRemote(desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(setObserver(cont), desc)
        }
        // Flush any remote candidates that arrived before we had a
        // remote description.
        scope.launch {
            // Set before the flush so candidates handled after this point go straight to pc
            // instead of the buffer.
            haveRemoteDescription = true
            for (c in earlyRemoteCandidates) pc.addIceCandidate(c)
            // Cleared after flushing so a later setRemote call does not add the same candidates
            // again.
            if (earlyRemoteCandidates.isNotEmpty()) {
                diag("flushed ${earlyRemoteCandidates.size} early candidates")
                earlyRemoteCandidates.clear()
            }
        }
    }

    /**
     * Only the set callbacks complete the continuation; the create callbacks are ignored.
     */
    private fun setObserver(cont: CancellableContinuation<Unit>) = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetSuccess() {
            cont.resume(Unit)
        }
        override fun onSetFailure(error: String?) {
            cont.resumeWithException(RuntimeException(error))
        }
    }

    /**
     * Attach a data channel to this client. Used both by the answerer
     * (for the channel received from the remote peer) and by the offerer
     * (for the channel it creates).
     */
    internal fun attach(dc: DataChannel) {
        this.dataChannel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                // Space freed in the SCTP send buffer — drain any pending
                // messages that the backpressure guard held back.
                drainSendQueue(dc)
            }
            override fun onStateChange() {
                diag("data channel: ${dc.state()}")
                // Other data channel states are only logged; no ClientState is emitted for them.
                if (dc.state() == DataChannel.State.OPEN) {
                    stateCh.trySend(ClientState.CHANNEL_OPEN)
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary messages are dropped without being read.
                if (buffer.binary) return
                // Copies exactly the unread bytes, from position to limit.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val text = String(bytes, Charsets.UTF_8)
                incomingCh.trySend(text)
            }
        })
        // Channel might already be open before our observer was wired.
        if (dc.state() == DataChannel.State.OPEN) {
            stateCh.trySend(ClientState.CHANNEL_OPEN)
        }
    }
}
