package app.dorvavio.android.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A joined garden's local index row. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val name: String,
    val emoji: String,
    val lastActivityAt: Long,
    // Fresh rows start false.
    @ColumnInfo(defaultValue = "0") val needsKeyRotation: Boolean = false,
    val pushTokenSent: String? = null,
    val ownerPubkey: String? = null,    // non-null only for gardens WE own
    val salt: String? = null,
    val inviterPubkey: String? = null,
    @ColumnInfo(defaultValue = "member") val membership: String = "member",
    val pendingJson: String? = null,   // opaque JSON
    @ColumnInfo(defaultValue = "") val declinedJoinIDs: String = "", // comma-joined IDs the user declined
    @ColumnInfo(defaultValue = "0") val keepFullPhotos: Boolean = false, // keep full-resolution originals
) {
    val isOwned: Boolean get() = ownerPubkey != null
    /** True when the membership column is "member". */
    val iAmMember: Boolean get() = membership == "member"
    /** The declined IDs, as the set they persist as. */
    val declined: Set<String> get() = declinedJoinIDs.split(",").filter { it.isNotEmpty() }.toSet()
}
