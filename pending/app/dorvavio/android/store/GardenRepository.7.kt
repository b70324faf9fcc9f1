package app.dorvavio.android.store

import app.dorvavio.android.transport.EnvelopeStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.MessageEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Garden conversations: envelope storage, push ingest and outbound sends
 * through the [TransportManager].
 */
class GardenRepository(
    private val transport: TransportManager,
    private val scope: CoroutineScope,
    private val envelopeStore: EnvelopeStore,
    private val dao: DorvavioDao,
) {
    private val drains = mutableMapOf<String, Job>()
    private val privateDrains = mutableMapOf<String, Job>()

    suspend fun image(messageID: String): ByteArray? = dao.image(messageID)

    /**
     * Ingests an envelope delivered by push. A live session for the garden takes
     * the raw envelope over; otherwise a verified, non-private envelope for a known
     * conversation is stored and, if it was new, persisted.
     */
    suspend fun ingestPushed(raw: String) {
        val envelope = runCatching { MessageEnvelope.decode(raw) }.getOrNull() ?: return
        transport.session(envelope.gardenID)?.let {
            it.ingestFromPush(raw)
            return
        }
        if (!envelope.isVerified || envelope.kind.isPrivate) return
        dao.conversation(envelope.gardenID) ?: return
        if (!envelopeStore.put(envelope, raw)) return
        persist(envelope)
    }

    // ---- Traffic ----

    fun ensureDrain(gardenID: String) {
        if (drains[gardenID] != null) return
        val session = transport.session(gardenID) ?: return
        drains[gardenID] = scope.launch { drainLoop(session) }
        privateDrains[gardenID] = scope.launch { privateDrainLoop(session, gardenID) }
    }

    private fun send(gardenID: String, env: MessageEnvelope) {
        if (silent) return
        runCatching { transport.send(env, gardenID) }.onFailure { note("send failed: ${it.message}") }
    }

    /**
     * Records the envelope in the envelope store, then sends it.
     * Does nothing in silent mode.
     */
    private suspend fun sendStored(gardenID: String, env: MessageEnvelope) {
        if (silent) return
        val wire = env.encoded()
        envelopeStore.put(env, wire)
        send(gardenID, env)
    }

}
