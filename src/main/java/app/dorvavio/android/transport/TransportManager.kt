package app.dorvavio.android.transport

import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.MessageEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.PeerConnectionFactory

/**
 * Owns the live GardenSessions for the gardens you are online in; anything
 * that wants to put an envelope on the wire calls [send].
 */
class TransportManager(
    private val factory: PeerConnectionFactory,
    private val iceServers: IceServers,
    private val store: EnvelopeStore,
    private val scope: CoroutineScope,
    val log: TransportLog,
) {
    class NotConnected : Exception("No session for that garden.")

    private val sessions = mutableMapOf<String, GardenSession>()

    /**
     * Bring a garden online. Idempotent per garden — a second connect
     * updates the existing session rather than creating a new one.
     */
    fun connect(
        gardenID: String,
        identity: Identity,
        memberPubkeys: List<String>,
        isMember: Boolean = true,
        bootstrap: List<String> = emptyList(),
    ): GardenSession {
        val session = sessions.getOrPut(gardenID) {
            GardenSession(
                gardenID, factory, iceServers, store, scope,
                rejected = { reason -> note("rejected: $reason") },
                note = { line -> note(line) },
            )
        }
        /**
         * Runs on every call, including for an existing session, so the latest identity, member
         * list and bootstrap are passed on.
         */
        session.connect(identity, memberPubkeys, isMember, bootstrap)
        return session
    }

    fun session(gardenID: String): GardenSession? = sessions[gardenID]

    /**
     * A garden with no session reports IDLE.
     */
    fun state(gardenID: String): GardenSession.State = sessions[gardenID]?.state ?: GardenSession.State.IDLE

    /** Broadcast on a garden id. If that garden is not connected, the envelope is stored for sync. */
    fun send(envelope: MessageEnvelope, gardenID: String) {
        val session = sessions[gardenID]
        if (session != null) {
            session.send(envelope)
            return
        }
        // Garden not online — store locally anyway so sync delivers it later.
        scope.launch {
            // The put runs asynchronously, so the note below can be logged before the envelope is
            // actually stored.
            store.put(envelope, envelope.encoded())
        }
        // Ids are shortened to 8 and 6 characters for the log line.
        note("[${gardenID.take(8)}] stored ${envelope.messageID.take(6)} before the garden connected; sync delivers it")
    }

    /** DM to a specific peer in a garden. Throws [NotConnected] if that garden has no session. */
    fun sendPrivately(envelope: MessageEnvelope, gardenID: String, peerPubkey: String) {
        // Unlike send, a private message has no store fallback when the garden is offline.
        val session = sessions[gardenID] ?: throw NotConnected()
        session.sendPrivately(envelope, peerPubkey)
    }

    /**
     * Ends the session only if one was registered; an unknown garden id does nothing.
     */
    fun remove(gardenID: String) { sessions.remove(gardenID)?.end() }

    /** Reconnect signaling on every online garden. */
    fun reconnectSignalingAll() = sessions.values.forEach { it.reconnectSignaling() }

    /** Ends every session. */
    fun endAll() = sessions.values.forEach { it.end() }

    fun note(line: String) { log.note(line) }
}
