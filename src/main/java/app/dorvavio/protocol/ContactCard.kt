package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * What a member hands out: public keys and the profile. [kx] is the hex X25519 key sender keys
 * are boxed to (null: a client that can't get boxes); [deviceEpoch] the identity's restore era;
 * [device] the certificate of a linked device; [ticket] the invite ticket a join carries.
 */
@Serializable
data class ContactCard(
    val pubkey: String,
    val displayName: String,
    val emoji: String,
    val kx: String? = null,
    val deviceEpoch: Long? = null,
    val device: DeviceCert? = null,
    val ticket: InviteTicket? = null,
)

/**
 * A person's word that [device] is one of its devices, named [name]: signed by the person's
 * identity key [person].
 */
@Serializable
data class DeviceCert(
    val person: String,
    val device: String,
    val name: String? = null,
    val sig: String,
) {
    /** Whether this certificate is [card]'s and the person really signed it. */
    fun vouchesFor(card: ContactCard): Boolean =
        device == card.pubkey && Hex.decode(sig)?.let { Identity.verify(it, domain("device", person, device, name), person) } == true
}
