package app.dorvavio.android.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A sender key held for a garden: own keys (isMine) and keys learned from peers.
 */
@Entity(tableName = "senderKeys", indices = [Index("gardenID")])
data class SenderKeyEntity(
    @PrimaryKey val id: String,                // see Companion.id
    val gardenID: String,
    val senderPubkey: String,
    val keyID: String,
    val secret: ByteArray,
    val createdAt: Long,
    val isMine: Boolean,
    /** Next counter to use; 0 by default. */
    val nextN: Int = 0,
    /** Whether this is the sender's current key; false by default. */
    val isCurrent: Boolean = false,
) {
    /**
     * The id stays unambiguous only while no part contains U+001F. The same garden, sender and key
     * id always give the same row id.
     */
    companion object {
        /** Row id: garden, sender and key id joined by the unit separator (U+001F). */
        fun id(gardenID: String, sender: String, keyID: String): String =
            listOf(gardenID, sender, keyID).joinToString("\u001F")
    }
}
