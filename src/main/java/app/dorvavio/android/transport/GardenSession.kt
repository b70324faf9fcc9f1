package app.dorvavio.android.transport

import app.dorvavio.protocol.HaveFrame
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.RemoveBody
import app.dorvavio.protocol.Ring
import app.dorvavio.protocol.Sync
import app.dorvavio.protocol.UnlinkBody
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.webrtc.PeerConnectionFactory

/**
 * One garden's worth of mesh: direct links to its ring neighbors plus that
 * garden's signaling stream, with gossip relay and have-based sync on top of
 * the links. Private envelopes bypass the store and gossip and go only over
 * the direct link to their recipient.
 */
class GardenSession(
    val gardenID: String,
    private val factory: PeerConnectionFactory,
    private val iceServers: IceServers,
    internal val store: EnvelopeStore,
    private val scope: CoroutineScope,
    /** Envelopes that arrive over the wire but fail a check get reported
     *  here rather than silently dropped. */
    private val rejected: (String) -> Unit,
    private val offerTries: Int = 40,
    private val note: (String) -> Unit,
) {
    /**
     * Unlimited capacity means trySend fails only if the channel is closed, never for lack of
     * room.
     */
    private val incomingCh = Channel<MessageEnvelope>(capacity = Channel.UNLIMITED)
    val incoming = incomingCh.receiveAsFlow()

    private val privateCh = Channel<MessageEnvelope>(capacity = Channel.UNLIMITED)
    /** Private envelopes addressed to me, verified but never stored or relayed. */
    val privateIncoming = privateCh.receiveAsFlow()

    enum class State { IDLE, CONNECTING, CONNECTED }

    /** CONNECTED as soon as any link carries traffic — relay means one path
     *  to the garden is enough to function. */
    val state: State
        get() {
            // An open data channel or a connected link both count as carrying traffic.
            if (peers.values.any { it.state == PeerLink.State.CHANNEL_OPEN || it.state == PeerLink.State.CONNECTED }) {
                return State.CONNECTED
            }
            return if (peers.values.any { it.state == PeerLink.State.CONNECTING }) {
                State.CONNECTING
            } else {
                State.IDLE
            }
        }

    private var peers = mutableMapOf<String, PeerLink>()
    private var signaling: SignalingClient? = null

    // Inputs captured by the last connect() call, so the next call can diff
    // against them.
    private var myPubkey = ""
    private var roster = listOf<String>()
    private var iAmMember = true
    private var bootstrap = listOf<String>()

    // Last-seen Hello nonce per peer: a hello carrying a different nonce
    // means the peer's process restarted.
    private val peerNonces = mutableMapOf<String, String>()

    // Recently seen envelope ids, kept as a FIFO bounded by seenCap so
    // duplicates arriving over several links are dropped cheaply.
    private val seenMessageIDs = mutableSetOf<String>()
    private val seenOrder = ArrayDeque<String>()
    private val seenCap = 512

    // Private envelopes buffered per recipient until a direct link to that
    // peer opens. Never touches the store.
    private val privateOutbox = mutableMapOf<String, MutableList<MessageEnvelope>>()

    // Per-peer sync state, keyed by the peer's pubkey.
    internal val syncState = mutableMapOf<String, PeerSync>()

    // The only kinds a non-member session may relay: its own cards.
    private val ownCardKinds = setOf(PayloadKind.join, PayloadKind.profile, PayloadKind.leave)

    // Past this age, an undelivered aiRequest in the outbox expires instead
    // of being sent.
    private val staleAIRequestMillis = 10_000L

    internal class PeerSync(var opened: Boolean) {
        /** Ids the peer is known to hold, from its have and from our pushes. */
        val peerIDs = mutableSetOf<String>()
        var peerSince = 0L
        var gotHave = false
        /** Set once the peer's final have frame has landed. */
        var haveComplete = false
        var legacyJob: Job? = null
    }

    /** Bring this garden online: signaling for rendezvous, direct links to
     *  the ring neighbors of [memberPubkeys] and to [bootstrap], and sync on
     *  every link.
     *
     *  Safe to call again when the roster changes: it diffs neighbor sets and
     *  only rebuilds links that need it. Repeat calls with unchanged inputs on
     *  a CONNECTED session are no-ops.
     *
     *  [isMember] false means a non-member participant: it relays nothing
     *  past its own cards. [bootstrap] is only used for non-members. */
    fun connect(
        identity: Identity,
        memberPubkeys: List<String>,
        isMember: Boolean = true,
        bootstrap: List<String> = emptyList(),
    ) {
        val me = identity.publicKeyHex
        // Sorting makes the equality check against the saved roster independent of input order.
        val newRoster = memberPubkeys.filter { it != me }.sorted()
        // Members ignore bootstrap entirely, so it never reaches the neighbor list or the saved
        // inputs.
        val newBootstrap = if (isMember) emptyList() else bootstrap.filter { it != me }

        // The shortcut applies only when CONNECTED. With unchanged inputs while IDLE or
        // CONNECTING, the diff runs again and wires any neighbor that lacks a link.
        if (state == State.CONNECTED && newRoster == roster && isMember == iAmMember &&
            newBootstrap == this.bootstrap) return

        // This holds the previous roster, not the previous neighbor set. It must be captured
        // before roster is overwritten below.
        val oldNeighbors = roster.toSet()
        val wasMember = iAmMember
        this.myPubkey = me
        this.roster = newRoster
        this.iAmMember = isMember
        this.bootstrap = newBootstrap

        if (signaling == null) {
            signaling = SignalingClient("garden-$gardenID", scope).also { s ->
                s.identity = identity
                s.onAddressedMessage = { from, m ->
                    scope.launch { route(from, m) }
                }
                s.onLog = { log(it) }
                // A reopened stream may have missed signals; let every link
                // re-probe.
                s.onReopen = { reviveLinksAfterReopen() }
                s.connect()
            }
        }
        val neighbors = Ring.neighbors(me, newRoster) + newBootstrap
        // Former neighbors that were already in the roster drop immediately.
        for ((peer, link) in peers.filterKeys { it !in neighbors && it in newRoster && it in oldNeighbors }) {
            link.end()
            peers.remove(peer)
        }
        // Links to newly rostered peers outside the ring get a grace period.
        for ((peer, link) in peers.filterKeys { it !in neighbors && it in newRoster && it !in oldNeighbors }) {
            scope.launch {
                delay(30_000)
                // Still the same link, still not our neighbor?
                if (peers[peer] === link && peer !in Ring.neighbors(myPubkey, roster)) {
                    link.end()
                    peers.remove(peer)
                }
            }
        }
        // Peers who left the roster drop after a short delay.
        for ((peer, link) in peers.filterKeys { it !in newRoster && it in oldNeighbors }) {
            scope.launch {
                delay(2_000)
                // The identity check keeps a replacement link from being ended by this stale
                // timer.
                if (peers[peer] === link && peer !in roster) {
                    link.end()
                    peers.remove(peer)
                }
            }
        }

        for (neighbor in neighbors) {
            if (peers[neighbor] == null) wireLink(neighbor)
        }

        if (neighbors.isEmpty()) log("no peers yet (roster of 1)")

        // Catch-up to peers that are new to the roster, or to everyone when
        // this session just became a member.
        if (isMember) {
            // When this session was not a member before, every rostered peer gets a catch-up.
            // pushHeld does nothing for a peer until its complete have has landed.
            for (peer in newRoster.filter { it !in oldNeighbors || !wasMember }) {
                scope.launch { pushHeld(peer, "now a member") }
            }
        }
    }

    /** Which envelopes may go to [peer]. A non-member session relays only
     *  its own cards. Rostered peers get everything; a non-rostered peer
     *  gets only a `remove` or `unlink` that names it. */
    private fun allowed(env: MessageEnvelope, peer: String): Boolean {
        // A non-member applies its own-cards rule to every peer, rostered or not.
        if (!iAmMember) {
            return env.senderPubkey == myPubkey && env.kind in ownCardKinds
        }
        if (peer in roster) return true
        return when (env.kind) {
            // A body that fails to decode yields null, which never equals peer, so the envelope is
            // refused.
            PayloadKind.remove -> runCatching {
                dorvavioWireJson.decodeFromString(RemoveBody.serializer(), env.body).pubkey
            }.getOrNull() == peer
            PayloadKind.unlink -> runCatching {
                dorvavioWireJson.decodeFromString(UnlinkBody.serializer(), env.body).device
            }.getOrNull() == peer
            else -> false
        }
    }

    /**
     * A rostered peer seen by a member passes without decoding raw. An undecodable raw is never
     * allowed to a non-rostered peer.
     */
    internal fun allowed(raw: String, peer: String): Boolean =
        (iAmMember && peer in roster) ||
            runCatching { MessageEnvelope.decode(raw) }.getOrNull()?.let { allowed(it, peer) } == true

    /** Top up a peer with whatever our store holds that it lacks. A no-op
     *  until its complete have has landed and its link can send. */
    private suspend fun pushHeld(peer: String, reason: String) {
        val st = syncState[peer] ?: return
        if (!st.haveComplete) return
        val link = peers[peer]?.takeIf { it.canSend } ?: return
        val held = store.held(gardenID)
        val ids = Sync.toPush(held, peerSince = st.peerSince, peerIDs = st.peerIDs,
            nowMillis = System.currentTimeMillis())
        var sent = 0
        // zip stops at the shorter list, so an id with no raw in the store is skipped.
        for ((id, raw) in ids.zip(store.raws(ids))) {
            if (allowed(raw, peer)) {
                // only a successful send marks the id as held by the peer
                runCatching { link.send(raw) }.onSuccess { sent++; st.peerIDs.add(id) }
            }
        }
        log("sync: ${peer.take(8)} $reason — pushed $sent")
    }

    private fun wireLink(peer: String): PeerLink? {
        val sig = signaling ?: return null
        val link = PeerLink(peer, myPubkey, sig, factory, iceServers, scope,
            offerTries = offerTries, note = note)
        link.onChannelOpen = { beginSync(link) }
        link.onGaveUp = { peers.remove(link.peerPubkey) }
        // The link is registered before start() so signals routed for this peer during startup
        // find it.
        peers[peer] = link
        startRawPump(link)
        link.start()
        return link
    }

    /** Drop a departed member's link and remove it from the roster. */
    fun memberLeft(pubkey: String) {
        peers[pubkey]?.end()
        peers.remove(pubkey)
        roster = roster.filter { it != pubkey }
        log("member ${pubkey.take(8)} left")
    }

    /** The signaling stream reopened: let each link re-probe. */
    private fun reviveLinksAfterReopen() {
        for (link in peers.values) link.signalingRefreshed()
    }

    /** Ask the signaling stream to reconnect now; a no-op without one. */
    fun reconnectSignaling() {
        signaling?.reconnectNow()
    }

    fun end() {
        for (link in peers.values) link.end()
        peers.clear()
        signaling?.disconnect()
        // Clearing signaling makes the next connect() open a fresh stream. Until then, route and
        // sendPrivately wire no new links.
        signaling = null
    }

    /** Dispatch an addressed signaling message to its peer's link, creating
     *  a link where a hello or offer calls for one. */
    internal suspend fun route(from: String?, m: SignalMessage) {
        if (from == null) {
            log("dropped unaddressed signal (legacy peer?)")
            return
        }
        if (m is SignalMessage.Hello) {
            val nonce = signaling?.helloNonces?.get(from)
            val link = peers[from]
            if (link != null) {
                val seen = peerNonces[from]
                // A rebuild happens only when both the new and the recorded nonce are known and
                // differ. A first hello only records its nonce.
                if (nonce != null && seen != null && nonce != seen) {
                    // A new nonce means the peer restarted; its old channel
                    // is gone, so rebuild the link.
                    log("hello with NEW nonce from ${from.take(8)} — peer restarted, rebuilding link")
                    link.forceRebuild()
                } else {
                    link.signalingRefreshed()
                }
            } else if (signaling != null &&
                (Ring.neighbors(myPubkey, roster).contains(from) || from !in roster)) {
                // A ring neighbor without a link was pruned earlier; a sender
                // outside the roster is a joiner. Either way, link to it.
                log(
                    if (from in roster) "hello from pruned ring neighbor ${from.take(8)} — relinking"
                    else "hello from unknown ${from.take(8)} — linking as joiner"
                )
                wireLink(from)
            }
            // The nonce is recorded after the comparison above, so that comparison always sees the
            // previous value.
            if (nonce != null) peerNonces[from] = nonce
            return
        }
        val link = peers[from]
        if (link != null) {
            link.handle(m)
            return
        }
        // No link yet: accept an offer from anyone by wiring one on demand.
        if (m is SignalMessage.Offer && signaling != null) {
            log("accepting off-ring offer from ${from.take(8)}")
            wireLink(from)?.handle(m)
        }
    }

    private fun markSeen(id: String) {
        seenMessageIDs.add(id)
        seenOrder.addLast(id)
        // Past 512 ids the oldest is forgotten. A later duplicate of that id passes here and is
        // then caught by store.put returning false.
        if (seenOrder.size > seenCap) seenMessageIDs.remove(seenOrder.removeFirst())
    }

    private fun startRawPump(link: PeerLink) {
        scope.launch(block = RawPump(link, this))
    }

    internal suspend fun handleIncoming(raw: String, via: String) {
        val env = runCatching { MessageEnvelope.decode(raw) }.getOrElse {
            rejected("undecodable envelope")
            return
        }
        if (!env.isVerified) {
            rejected("bad signature from ${env.senderPubkey.take(8)}")
            return
        }
        if (env.gardenID != gardenID) {
            rejected("envelope for garden ${env.gardenID.take(8)} arrived on ${gardenID.take(8)}")
            return
        }

        // Duplicates are dropped before the private check, so a private envelope arriving over
        // several paths is delivered once.
        if (env.messageID in seenMessageIDs) return
        markSeen(env.messageID)

        if (env.kind.isPrivate) {
            // Private: deliver, never store, never relay.
            log("private ${env.kind.name} via ${via.take(8)}")
            privateCh.trySend(env)
            return
        }

        // put reports whether the envelope was new. Only the first storing of an id fans out and
        // reaches incoming.
        val fresh = store.put(env, raw)
        if (!fresh) return // already stored, so already relayed

        // Gossip fan-out to every allowed peer other than the one it came from.
        var forwarded = 0
        for ((peer, link) in peers) {
            // For mesh and push arrivals, via is never a peer key, so every allowed link gets the
            // envelope.
            if (peer != via && link.canSend && allowed(env, peer)) {
                runCatching { link.send(raw) }.onSuccess { forwarded++ }
            }
        }
        log("delivered ${env.messageID.take(6)} via ${via.take(8)}, forwarded to $forwarded")
        // Local delivery happens after forwarding, so relay does not wait on collectors.
        incomingCh.trySend(env)
    }

    /** LAN mesh entry point: an envelope received from a local peer goes
     *  through the same checks as one from a link. [label] tags the source
     *  in logs. */
    fun ingestFromMesh(raw: String, label: String) {
        scope.launch { handleIncoming(raw, "mesh:$label") }
    }

    /** Push entry point: same ingest as a mesh hop. */
    fun ingestFromPush(raw: String) {
        scope.launch { handleIncoming(raw, "push") }
    }

    /** Originate an envelope: store it, then send it to every open allowed
     *  link. Reaching nobody is fine; sync delivers it later. */
    fun send(envelope: MessageEnvelope) {
        val json = envelope.encoded()
        // The id is marked synchronously, before the launch. An echo that arrives before the store
        // write finishes is still dropped.
        markSeen(envelope.messageID) // never deliver our own message back to us
        scope.launch {
            store.put(envelope, json)
            var forwarded = 0
            for ((peer, link) in peers.filter { (p, l) -> l.canSend && allowed(envelope, p) }) {
                runCatching { link.send(json) }.onSuccess { forwarded++ }
            }
            if (forwarded == 0) log("stored ${envelope.messageID.take(6)} — no open links; sync delivers it later")
        }
    }

    /** A channel to a peer opened: reuse sync state a have created before
     *  the open, otherwise start fresh (cancelling any previous legacy job),
     *  then send our have. */
    private fun beginSync(link: PeerLink) {
        val peer = link.peerPubkey
        val existing = syncState[peer]
        val st: PeerSync
        // A state that onHave created before this channel opened (opened false) is kept so its ids
        // and have progress survive. An already-opened state belongs to an earlier channel, so it
        // is replaced.
        if (existing == null || existing.opened) {
            val fresh = PeerSync(opened = true)
            // Cancelling the previous channel's replay job stops it from pushing over a link that
            // has since been replaced.
            existing?.legacyJob?.cancel()
            syncState[peer] = fresh.also { st = it }
        } else {
            existing.opened = true
            st = existing
        }
        scope.launch { sendHave(link) }
        // The replay uses since 0, so it offers everything held that the peer is not already known
        // to have.
        st.legacyJob = scope.launch {
            // A peer that sends no have in 5 s gets our held envelopes replayed.
            delay(5_000)
            if (st.gotHave) return@launch
            val ids = Sync.toPush(store.held(gardenID), 0L, st.peerIDs, System.currentTimeMillis())
            for ((id, raw) in ids.zip(store.raws(ids))) {
                // The replay stops as soon as a have arrives or this link is replaced.
                if (st.gotHave || peers[peer] !== link) return@launch
                if (allowed(raw, peer)) runCatching { link.send(raw) }.onSuccess { st.peerIDs.add(id) }
            }
        }
    }

    /** Send our have frames over [link], retrying a few times while the
     *  link stays current; past that the peer falls back to replay. */
    private suspend fun sendHave(link: PeerLink) {
        val peer = link.peerPubkey.take(8)
        // Each attempt resends every frame, including those that already succeeded. Delays are
        // 300, 600, 900 and 1200 ms, about 3 s in all before giving up.
        for (attempt in 1..4) {
            val held = store.held(gardenID)
            val frames = Sync.haveFrames(gardenID, held, System.currentTimeMillis())
            var sendFailed = 0
            for (frame in frames) {
                runCatching { link.send(frame.encoded()) }.onFailure { sendFailed++ }
            }
            if (sendFailed == 0) {
                log("sync: sent have (${frames.sumOf { it.ids.size }} ids, ${frames.size} frame(s)) to $peer")
                return
            }
            delay(300L * attempt)
            // A link that can no longer send, or that has been replaced in peers, ends the
            // retries.
            if (!link.canSend || peers[link.peerPubkey] !== link) return
        }
        log("sync: have to $peer failed 4x — peer falls back to replay")
    }

    // MARK: have protocol

    /** A peer's have: note what it holds, and once the final frame has
     *  landed, push it everything it lacks, then flush its private mail. */
    internal suspend fun onHave(frame: HaveFrame, via: String) {
        if (frame.gardenID != gardenID) return // from another garden
        // A have can arrive before beginSync runs for this peer. The state is created unopened so
        // beginSync reuses it instead of discarding what was learned.
        val peerSync = syncState.getOrPut(via) { PeerSync(opened = false) }
        peerSync.gotHave = true
        // Each frame overwrites since, so the final frame's value is the one used for the push.
        peerSync.peerSince = frame.since
        peerSync.peerIDs.addAll(frame.ids)
        // Frames before the last only accumulate ids.
        if (!frame.done) return
        val held = store.held(gardenID)
        val ids = Sync.toPush(held, peerSync.peerSince, peerSync.peerIDs,
            System.currentTimeMillis())
        // This is set before the link lookup, so a later pushHeld can still top up this peer once
        // a link exists again.
        peerSync.haveComplete = true
        // Sends are wrapped because the link may not be able to send yet. Only successful sends
        // count as held by the peer.
        val link = peers[via] ?: return // link gone between have and push

        var sent = 0
        for ((id, raw) in ids.zip(store.raws(ids))) {
            if (allowed(raw, via)) {
                runCatching { link.send(raw) }.onSuccess { sent++; peerSync.peerIDs.add(id) }
            }
        }
        log("sync: ${via.take(8)} lacked ${ids.size} — pushed $sent")
        // Private mail is flushed only after the peer's complete have, once the store push is
        // done.
        flushPrivate(link)
    }

    // MARK: private envelopes

    /** Deliver a private envelope to one peer: directly if its link can
     *  send, otherwise buffered until that link opens, dialing a link on
     *  demand if none exists. Never touches the store. */
    fun sendPrivately(envelope: MessageEnvelope, peerPubkey: String) {
        val json = envelope.encoded()
        markSeen(envelope.messageID) // never deliver our own message back to us
        val link = peers[peerPubkey]
        if (link != null && link.canSend) {
            link.send(json)
            return
        }
        privateOutbox.getOrPut(peerPubkey) { mutableListOf() }.add(envelope)
        log("queued private ${envelope.kind.name} for ${peerPubkey.take(8)}")
        // A dial happens only when there is no link at all. An existing link that cannot send yet
        // is nudged instead.
        if (peers[peerPubkey] == null && signaling != null) {
            log("dialing on-demand link to ${peerPubkey.take(8)}")
            wireLink(peerPubkey)
        } else {
            peers[peerPubkey]?.nudge()
        }
    }

    /** Number of buffered private envelopes for a peer. */
    fun privateQueued(peerPubkey: String): Int = privateOutbox[peerPubkey]?.size ?: 0

    /** Drain the private buffer for a link that just opened; whatever fails
     *  to send goes back into the buffer. An aiRequest older than
     *  [staleAIRequestMillis] is dropped instead of sent. */
    internal fun flushPrivate(link: PeerLink) {
        // The buffer is copied, then replaced by an empty list. Failed envelopes are re-added to
        // the new list while this loop iterates the copy.
        val queued = privateOutbox[link.peerPubkey]?.toList() ?: return
        if (queued.isEmpty()) return
        privateOutbox[link.peerPubkey] = mutableListOf()
        val nowMillis = System.currentTimeMillis()
        var requeued = 0
        var expired = 0
        for (env in queued) {
            // For example, an aiRequest sent 12 s ago gives 12000 > 10000 and expires. One exactly
            // 10 s old is still sent.
            if (env.kind == PayloadKind.aiRequest &&
                nowMillis - env.sentAtMillis > staleAIRequestMillis) {
                expired++
                continue
            }
            // Both onFailure handlers run on a failed send: one requeues the envelope and one
            // counts it.
            runCatching { link.send(env.encoded()) }
                .onFailure { privateOutbox.getOrPut(link.peerPubkey) { mutableListOf() }.add(env) }
                .onFailure { requeued++ }
        }
        // For example, 5 queued with 1 requeued and 1 expired logs 3 flushed.
        log("flushed ${queued.size - requeued - expired} private to ${link.peerPubkey.take(8)}," +
                " $requeued requeued, $expired expired")
    }

    internal fun log(msg: String) {
        note("[${gardenID.take(8)}] $msg")
    }
}
