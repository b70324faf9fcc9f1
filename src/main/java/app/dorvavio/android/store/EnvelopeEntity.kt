package app.dorvavio.android.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Our local copies of envelopes. [raw] is the wire JSON, stored verbatim. [messageID] is the
 * primary key. [kind] is the envelope kind; a tombstone row has [kind] set to [TOMBSTONE] and an
 * empty [raw]. [sentAtMillis] is the envelope's sent timestamp, indexed together with [gardenID].
 */
@Entity(tableName = "envelopes", indices = [Index(value = ["gardenID", "sentAtMillis"])])
data class EnvelopeEntity(
    @PrimaryKey val messageID: String,
    val gardenID: String,
    val kind: String,
    val senderPubkey: String,
    val sentAtMillis: Long,
    val raw: String,
) {
    val isTombstone: Boolean get() = kind == TOMBSTONE
    companion object {
        const val TOMBSTONE = "tombstone"
        /** Builds a tombstone row for [id] with an empty [raw]. */
        fun tombstone(id: String, gardenID: String, sender: String, sentAtMillis: Long) =
            EnvelopeEntity(id, gardenID, TOMBSTONE, sender, sentAtMillis, raw = "")
    }
}
