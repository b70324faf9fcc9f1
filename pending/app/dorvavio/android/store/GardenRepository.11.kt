package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Holds the app's stored gardens together with their transports and drain loops.
 */
class GardenRepository(
    private val db: DorvavioDb,
    private val transport: TransportManager,
    private val identityStore: IdentityStore,
) {
    private val dao = db.dorvavioDao()

    private val drains = mutableMapOf<String, Job>()

    private val privateDrains = mutableMapOf<String, Job>()

    private var restoring = false

    var onReplaced: () -> Unit = {}

    // --- our own state ---

    /** If the envelope is the member's later-era self, we are the old phone and replaced. */
    private suspend fun replacedBy(envelope: MessageEnvelope): Boolean {
        if (envelope.senderPubkey != identityStore.identity.publicKeyHex) return false
        if (envelope.kind != PayloadKind.join && envelope.kind != PayloadKind.profile) return false
        val card = decodeCard(envelope) ?: return false
        val era = card.deviceEpoch ?: return false
        if (era <= identityStore.deviceEpoch) return false
        note("test-replaced by a phone restored at $era")
        identityStore.setReplacedElsewhere(true)
        for (gardenId in dao.conversationsOnce().map { it.id }) transport.remove(gardenId)
        onReplaced()
        drains.values.forEach { it.cancel() }
        drains.clear()
        privateDrains.values.forEach { it.cancel() }
        privateDrains.clear()
        return true
    }

    /**
     * Wipes everything on this device: the transports, the drain loops, the database and
     * the identity.
     */
    suspend fun eraseLocal() {
        for (gardenId in dao.conversationsOnce().map { it.id }) {
            transport.remove(gardenId)
        }
        drains.values.forEach { it.cancel() }
        drains.clear()
        privateDrains.values.forEach { it.cancel() }
        privateDrains.clear()
        withContext(Dispatchers.IO) { db.clearAllTables() }
        identityStore.reset()
    }

    // --- replaying a restored archive ---

    /**
     * Feeds archived envelopes through [persist], oldest first, logging and skipping any
     * that fail; then restores the block list and the conversation's last-activity time.
     */
    suspend fun replayRestored(gardenID: String, envelopes: List<MessageEnvelope>, blocked: List<String>) {
        restoring = true
        try {
            for (env in envelopes.sortedWith(compareBy({ it.sentAtMillis }, { it.messageID }))) {
                runCatching { persist(env) }
                    .onFailure { note("restore: ${env.kind.name} failed: ${it.message}") }
            }
            for (pub in blocked) dao.blockIn(gardenID, pub)
            dao.lastMessageAt(gardenID)?.let { dao.touchConversation(gardenID, it) }
        } finally {
            restoring = false
        }
    }

    // --- helpers ---

    private fun decodeCard(envelope: MessageEnvelope): ContactCard? {
        val card = runCatching { dorvavioWireJson.decodeFromString(ContactCard.serializer(), envelope.body) }.getOrNull()
        if (card == null || card.pubkey != envelope.senderPubkey) {
            note("dropped ${envelope.kind.name} with mismatched card")
            return null
        }
        return card
    }

    class JoinRefused(message: String) : Exception(message)
}
