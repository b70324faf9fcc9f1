package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.webrtc.PeerConnectionFactory

/**
 * Pairwise WebRTC link to one peer over the shared [SignalingClient]. Role
 * (offerer) is decided by lexicographic pubkey: the smaller offers.
 *   - start(): if I offer, createOffer + re-offer until answered.
 *   - handle(m): offer -> answer; answer -> set remote.
 *   - routes inbound signaling for this peer via [handle].
 */
class PeerLink(
    val peerPubkey: String,
    private val myPubkey: String,
    private val signaling: SignalingClient,
    private val factory: PeerConnectionFactory,
    private val iceServers: IceServers,
    private val scope: CoroutineScope,
    private val offerTries: Int = 40,           // 40 x 2s = 80s
    private val connectTimeoutMillis: Long = 10_000L,  // stall guard: fresh client if no channel
    private val note: (String) -> Unit,
) {
    enum class State { IDLE, CONNECTING, CONNECTED, CHANNEL_OPEN, FAILED }

    var state: State = State.IDLE
        internal set

    private var client: WebRtcClient = newClient()
    /**
     * The channel is unbounded, so sending into it never suspends. Messages wait here until
     * incomingRaw is collected, and receiveAsFlow hands each one to a single collector.
     */
    internal val incomingCh = Channel<String>(Channel.UNLIMITED)
    val incomingRaw: Flow<String> = incomingCh.receiveAsFlow()
    var onChannelOpen: (() -> Unit)? = null
    var onGaveUp: (() -> Unit)? = null

    /** True when this side offers: the lexicographically smaller pubkey offers. */
    val iOffer: Boolean get() = myPubkey < peerPubkey

    /**
     * Reconnect budget: once more than this many reconnect attempts have been
     * made, the link ends and [onGaveUp] fires.
     */
    private val maxReconnects = 6
    private var reconnectAttempts = 0

    private var pumpJob: Job? = null
    private var driveJob: Job? = null
    private var diagJob: Job? = null
    internal var watchdogJob: Job? = null

    // Bumped on every client swap so a watchdog armed for an older client
    // does nothing when it fires.
    private var clientGeneration = 0

    // Guards against answering the same offer twice: a repeated offer gets the
    // stored answer resent instead.
    private var answeredOffer = false        // answered an offer with this client
    private var answeredSDP: String? = null  // the offer SDP we answered

    private var offerSDP: String? = null   // offerer: resent when signaling refreshes
    private var answerSDP: String? = null  // answerer: resend if the offer repeats

    init {
        pumpDiagnostics()
    }

    fun start() {
        // Re-entry guard: a second start() during CONNECTING would launch a second offer loop and
        // second pumps.
        if (state != State.IDLE && state != State.FAILED) return
        state = State.CONNECTING
        answeredOffer = false   // fresh handshake cycle
        startPumps()
        if (!iOffer) { log("waiting for offer"); return }   // answerer just listens
        // Cancelling this job throws CancellationException into the catch below. The isActive
        // check there keeps a cancelled loop from marking a link that was rebuilt meanwhile as
        // FAILED.
        driveJob = scope.launch {
            try {
                val sdp = client.createOffer()
                offerSDP = sdp
                log("offering (pairwise)")
                var tries = 0
                // The loop stops early once the pumps move state past CONNECTING. With the
                // defaults it sends 40 offers 2s apart, about 80s in all.
                while (isActive && tries < offerTries &&
                    state != State.CONNECTED && state != State.CHANNEL_OPEN) {
                    signaling.send(SignalMessage.Offer(sdp), peerPubkey)
                    tries++
                    delay(2000)
                }
                // Un-stick the state so a later nudge can restart the pair
                // (start() only runs from IDLE/FAILED).
                if (isActive && state == State.CONNECTING) {
                    state = State.FAILED
                    log("offer unanswered after $tries tries — waiting for peer hello")
                }
            } catch (e: Exception) { if (isActive) state = State.FAILED; log("offer failed: ${e.message}") }
        }
    }

    /**
     * After [connectTimeoutMillis] without an open channel, rebuild via
     * [resetForReconnect] — unless the client was swapped in the meantime or
     * the link went idle.
     */
    private fun armWatchdog() {
        watchdogJob?.cancel()
        // Captured now and compared after the delay. Any freshClient() in between bumps
        // clientGeneration, so this watchdog exits without acting.
        val gen = clientGeneration
        watchdogJob = scope.launch {
            delay(connectTimeoutMillis)
            if (gen != clientGeneration) return@launch
            if (state == State.CHANNEL_OPEN || state == State.IDLE) return@launch
            // Integer division, so 10_000 ms prints as 10s and 1_500 ms would print as 1s.
            log("stalled ${connectTimeoutMillis / 1000}s after handshake (state $state) — rebuilding")
            resetForReconnect()
        }
    }

    /**
     * Closes the current client, rebuilds, and re-runs [start] so this side
     * re-offers if it's the offerer. Once the budget of [maxReconnects] is
     * exceeded the link ends and [onGaveUp] fires instead.
     */
    internal fun resetForReconnect() {
        // The counter is bumped before the check. With maxReconnects = 6, calls 1 through 6
        // rebuild and the 7th gives up.
        reconnectAttempts++
        if (reconnectAttempts > maxReconnects) {
            log("giving up after $maxReconnects reconnect attempts")
            end()
            onGaveUp?.invoke()
            return
        }
        log("reconnect attempt $reconnectAttempts/$maxReconnects — fresh client")
        pumpJob?.cancel(); pumpJob = null
        driveJob?.cancel(); driveJob = null
        answeredOffer = false
        freshClient()
        // This must be IDLE first, because start() returns at once unless the state is IDLE or
        // FAILED.
        state = State.IDLE
        start()
    }

    /** Resets the reconnect budget after a successful handshake. */
    internal fun noteHandshakeSucceeded() { reconnectAttempts = 0 }

    /**
     * Hard rebuild for a restarted peer: drop whatever handshake is in flight,
     * reset the reconnect budget, and start a fresh link from scratch.
     */
    fun forceRebuild() {
        reconnectAttempts = 0
        answeredOffer = false
        answeredSDP = null
        pumpJob?.cancel(); pumpJob = null
        driveJob?.cancel(); driveJob = null
        freshClient()
        state = State.IDLE
        log("force rebuild (peer restarted)")
        start()
    }

    /**
     * The signaling channel came back. While a handshake is in CONNECTING,
     * re-send our half of it (offer or answer) plus our local candidates;
     * otherwise fall through to [nudge].
     */
    fun signalingRefreshed() {
        when (state) {
            State.CONNECTING -> {
                // offerSDP and answerSDP are null after freshClient() until a new description is
                // made, so nothing is resent in that case.
                if (iOffer) offerSDP?.let { signaling.send(SignalMessage.Offer(it), peerPubkey) }
                else answerSDP?.let { signaling.send(SignalMessage.Answer(it), peerPubkey) }
                val n = client.resendLocalCandidates()
                log("signaling refreshed mid-handshake — resent ${if (iOffer) "offer" else "answer"} + $n candidates")
            }
            else -> nudge()
        }
    }

    /**
     * Restarts the link with a fresh client when it is IDLE or FAILED. A link
     * that claims CONNECTED/CHANNEL_OPEN but whose channel is closed is first
     * marked FAILED. No-op while the link is healthy or in flight.
     */
    fun nudge() {
        // A link that claims to be connected but whose channel is closed is stale.
        if ((state == State.CONNECTED || state == State.CHANNEL_OPEN) && !client.channelIsOpen) {
            log("nudge: state $state but channel closed — stale")
            state = State.FAILED
        }
        when (state) {
            // An in-flight handshake is left alone, so a peer hello does not tear down a link that
            // is still negotiating.
            State.CONNECTED, State.CHANNEL_OPEN, State.CONNECTING -> return
            State.IDLE, State.FAILED -> {
                // Reset the budget and restart with a fresh client.
                reconnectAttempts = 0
                // A stale guard would send the next offer from the peer into the
                // resend-stored-answer branch.
                answeredOffer = false
                pumpJob?.cancel(); pumpJob = null
                driveJob?.cancel(); driveJob = null
                freshClient()
                state = State.IDLE
                log("nudged by peer hello — restarting")
                start()
            }
        }
    }

    fun end() {
        pumpJob?.cancel(); pumpJob = null
        driveJob?.cancel(); driveJob = null
        watchdogJob?.cancel(); watchdogJob = null
        diagJob?.cancel(); diagJob = null
        client.close()
        // IDLE lets a later start() or nudge() bring the link back up.
        state = State.IDLE
    }

    /** Route one inbound signaling message. */
    suspend fun handle(m: SignalMessage) {
        when (m) {
            is SignalMessage.Hello -> { /* nothing to do here */ }
            is SignalMessage.Offer -> {
                // A repeat is detected by exact SDP text equality with the offer already answered
                // on this client.
                if (answeredOffer && m.sdp == answeredSDP) {
                    // Same offer repeated: rather than answering it again,
                    // resend the stored answer and our local candidates.
                    // A CONNECTED/CHANNEL_OPEN link ignores re-offers untouched.
                    if (state != State.CHANNEL_OPEN && state != State.CONNECTED) {
                        answerSDP?.let {
                            signaling.send(SignalMessage.Answer(it), peerPubkey)
                            val n = client.resendLocalCandidates()
                            log("offer repeated before connect — resent answer + $n candidates")
                        }
                    }
                    return
                }
                if (answeredOffer) {
                    // A different offer after we already answered: the peer
                    // restarted. Rebuild to a fresh client and answer the new one.
                    log("new offer sdp — peer restarted; rebuilding")
                    pumpJob?.cancel(); pumpJob = null
                    driveJob?.cancel(); driveJob = null
                    answeredOffer = false
                    freshClient()
                    state = State.IDLE
                    // The pumps must be bound to the fresh client before the offer below is
                    // applied to it. The old pumps were cancelled above.
                    startPumps()   // pumps for the fresh client
                    state = State.CONNECTING
                }
                // The guard is marked before the answer is built. If any step below throws, the
                // catch clears both fields.
                answeredOffer = true
                answeredSDP = m.sdp
                try {
                    client.setRemoteOffer(m.sdp)
                    val answer = client.createAnswer()
                    answerSDP = answer
                    signaling.send(SignalMessage.Answer(answer), peerPubkey)
                    log("answered")
                    // The stall watchdog starts only after our answer has gone out.
                    armWatchdog()
                } catch (e: Exception) {
                    // Answer never went out: clear the guard so the next offer
                    // from the same handshake gets a real answer instead of the
                    // resend-stored-answer branch.
                    answeredOffer = false
                    answeredSDP = null
                    log("answer failed: ${e.message}")
                }
            }
            is SignalMessage.Answer -> try {
                client.setRemoteAnswer(m.sdp)
                log("got answer")
                // Answer received: stop the re-offer loop.
                driveJob?.cancel()
                armWatchdog()
            } catch (e: Exception) { log("apply answer failed: ${e.message}") }
            is SignalMessage.Candidate ->
                client.addRemoteCandidate(m.sdp, m.mLineIndex, m.mid)
        }
    }

    private fun newClient(): WebRtcClient =
        WebRtcClient(factory, iceServers, scope).also {
            it.signaling = signaling
            it.candidateTarget = peerPubkey
        }

    /** Launches the event pumps for the current client. */
    private fun startPumps() {
        // ClientPumps receives the current client value. If the client is swapped without calling
        // this again, events from the new client have no pump.
        pumpJob = scope.launch(block = ClientPumps(client, this))
    }

    // Launches diagnostics collection for the current client, replacing any
    // previous one.
    private fun pumpDiagnostics() {
        diagJob?.cancel()
        diagJob = scope.launch(block = DiagnosticsPump(client, this))
    }

    /** True once the data channel is open and we may send. */
    val canSend: Boolean get() = state == State.CHANNEL_OPEN && client.channelIsOpen

    /** Send a message over the data channel. */
    fun send(text: String) {
        client.send(text)
    }

    // Close the current client and bind a fresh one.
    private fun freshClient() {
        // The old client is closed before the replacement is bound, so only one client is live per
        // link.
        client.close()
        client = newClient()
        // Both pumps take the client reference at launch, so each pump has to be relaunched after
        // every swap to follow the new client.
        pumpDiagnostics()
        clientGeneration++   // retire any watchdog bound to the old client
        offerSDP = null      // stored descriptions belonged to the old client
        answerSDP = null
    }

    /**
     * take(8) returns the whole pubkey when it is shorter than 8 characters.
     */
    internal fun log(line: String) = note("[→${peerPubkey.take(8)}] $line")
}
