package app.dorvavio.android.transport

import app.dorvavio.android.store.EnvelopeEntity
import app.dorvavio.android.store.DorvavioDao
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.Sync

class RoomEnvelopeStore(private val dao: DorvavioDao) : EnvelopeStore {
    /** Invoked only when an envelope is *newly* stored. */
    var onStored: () -> Unit = {}

    override suspend fun put(envelope: MessageEnvelope, raw: String): Boolean {
        val inserted = dao.insertEnvelope(
            EnvelopeEntity(
                messageID = envelope.messageID,
                gardenID = envelope.gardenID,
                kind = envelope.kindRaw,
                senderPubkey = envelope.senderPubkey,
                sentAtMillis = envelope.sentAtMillis,
                raw = raw,                 // the wire bytes, handed back verbatim by raws()
            ),
        ) != -1L

        if (inserted) onStored()
        return inserted
    }

    override suspend fun contains(messageID: String) = dao.hasEnvelope(messageID)

    /**
     * A peer's forced erasure: bury any held copy in place; if none is held,
     * insert a payload-less tombstone so the id stays in this device's set.
     */
    suspend fun bury(id: String, gardenID: String, sender: String, sentAtMillis: Long) {
        if (dao.buryEnvelope(id) != 0) return         // already held: buried in place
        dao.insertEnvelope(
            EnvelopeEntity.tombstone(
                id = id,
                gardenID = gardenID,
                sender = sender,
                sentAtMillis = sentAtMillis,
            ),
        )
    }

    override suspend fun held(gardenID: String): List<Sync.Held> =
        dao.held(gardenID).map { e ->
            Sync.Held(
                e.messageID,
                e.sentAtMillis,
                Membership.KINDS.any { kind -> kind.name == e.kind },
            )
        }

    override suspend fun raws(ids: List<String>): List<String> {
        if (ids.isEmpty()) return emptyList()
        return ids.chunked(500)                   // query in chunks of 500 ids
            .flatMap { dao.envelopes(it) }
            .associateBy { it.messageID }
            .let { byId -> ids.mapNotNull { id -> byId[id]?.raw?.takeIf(String::isNotEmpty) } }
    }
}
