package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * What a person's main device hands a newly linked device (privately, as `linkBundle`): the
 * gardens to join and the sender keys that read their history. Carries secrets: never gossiped.
 */
@Serializable
data class LinkBundle(val person: String, val gardens: List<Garden> = emptyList(), val keys: List<Key> = emptyList()) {
    /** A garden to join; [owner] and [salt] prove its id. */
    @Serializable
    data class Garden(val gardenID: String, val name: String, val emoji: String, val owner: String? = null, val salt: String? = null)

    /** [sender]'s key [keyID] of [gardenID]; [key] is the 32-byte secret in hex. */
    @Serializable
    data class Key(val gardenID: String, val sender: String, val keyID: String, val key: String)
}
