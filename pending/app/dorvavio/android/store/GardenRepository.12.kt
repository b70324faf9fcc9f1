package app.dorvavio.android.store

import kotlinx.serialization.Serializable

class GardenRepository {

    /** A request from a newcomer to join a garden, as sent by its inviter. */
    @Serializable
    data class JoinRequest(
        val joinID: String,
        val pubkey: String,
        val displayName: String,
        val emoji: String,
        val inviter: String,
        val sentAtMillis: Long,
    )

    /** What a membership change did: the pubkeys added and removed, and whether the status flipped. */
    data class Outcome(
        val added: List<String> = emptyList(),
        val removed: List<String> = emptyList(),
        val statusChanged: Boolean = false,
    ) {
        /** True when anything changed at all. */
        val changed: Boolean
            get() = added.isNotEmpty() || removed.isNotEmpty() || statusChanged
    }
}
