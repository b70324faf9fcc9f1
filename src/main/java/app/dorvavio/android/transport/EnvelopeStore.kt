package app.dorvavio.android.transport

import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.Sync

/**
 * Envelope storage that a [GardenSession] reads from and writes to.
 */
interface EnvelopeStore {
    suspend fun put(envelope: MessageEnvelope, raw: String): Boolean
    suspend fun contains(messageID: String): Boolean
    suspend fun held(gardenID: String): List<Sync.Held>
    suspend fun raws(ids: List<String>): List<String>
}
