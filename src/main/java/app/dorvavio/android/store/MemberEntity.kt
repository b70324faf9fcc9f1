package app.dorvavio.android.store

import androidx.room.ColumnInfo
import androidx.room.Entity

// Per-pubkey metadata for one conversation, keyed (conversationId, pubkey).
@Entity(tableName = "members", primaryKeys = ["conversationId", "pubkey"])
data class MemberEntity(
    val conversationId: String,
    val pubkey: String,
    val displayName: String,
    val emoji: String,
    val capabilityClass: String = "none",
    @ColumnInfo(defaultValue = "0") val capabilityAt: Long = 0,
    val isBlocked: Boolean = false,
    val kx: String? = null, // key-exchange material
    // Push routing for this member's device.
    val pushPlatform: String? = null,
    val pushToken: String? = null,
    val pushEnv: String? = null,
    @ColumnInfo(defaultValue = "0") val pushTokenAt: Long = 0,
    // Device-link epoch; see followEpoch.
    @ColumnInfo(defaultValue = "0") val deviceEpoch: Long = 0,
    // Person pubkey for a linked device; null for direct-keyed members.
    val person: String? = null,
    // Human-readable device label.
    val deviceName: String? = null,
) {
    val isLinkedDevice: Boolean get() = person != null

    // Null for an older epoch, unchanged for the same one; a newer epoch drops the push routing.
    fun followEpoch(epoch: Long?): MemberEntity? {
        val incoming = epoch ?: 0L
        return when {
            incoming < deviceEpoch -> null
            incoming > deviceEpoch -> copy(
                pushPlatform = null,
                pushToken = null,
                pushEnv = null,
                pushTokenAt = 0,
                deviceEpoch = incoming,
            )
            else -> this
        }
    }
}
