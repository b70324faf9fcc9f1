package app.dorvavio.protocol

import kotlinx.serialization.Serializable
import java.security.MessageDigest

/** A signed, expiring permission to ask to join garden [gardenID], issued by the member [issuer]. */
@Serializable
data class InviteTicket(
    val gardenID: String,
    val issuer: String,
    val id: String,
    val expiresAtMillis: Long,
    val sig: String,
) {
    /** Whether [issuer] signed this ticket as it stands (expiry is the caller's check). */
    fun verify(): Boolean =
        Hex.decode(sig)?.let { Identity.verify(it, payload(gardenID, issuer, id, expiresAtMillis), issuer) } == true

    companion object {
        private const val LIFETIME_MILLIS = 7 * 24 * 3_600_000L

        /** A fresh ticket for [gardenID], valid for seven days, signed by [identity]. */
        fun make(gardenID: String, identity: Identity): InviteTicket {
            val id = Hex.encode(Sealing.randomBytes(16))
            val expires = System.currentTimeMillis() + LIFETIME_MILLIS
            val sig = identity.sign(payload(gardenID, identity.publicKeyHex, id, expires))
            return InviteTicket(gardenID, identity.publicKeyHex, id, expires, Hex.encode(sig))
        }

        private fun payload(gardenID: String, issuer: String, id: String, expires: Long) =
            domain("ticket", gardenID, issuer, id, expires)
    }
}

/**
 * An invite to an owned garden, as a QR code carries it: the garden, its [owner] and [salt]
 * (which prove the id), the [inviter]'s card and its [ticket]. The last flag, [home], marks a
 * Home's pairing code: the phone shows the Home's pairing id before it pairs.
 */
@Serializable
data class GardenInvite(
    val gardenID: String,
    val name: String,
    val emoji: String,
    val owner: String? = null,
    val salt: String? = null,
    val inviter: ContactCard? = null,
    val ticket: InviteTicket? = null,
    val v: Int = 2,
    val issuedAtMillis: Long = System.currentTimeMillis(),
    val home: Boolean = false,
) {
    /** Whether this is a complete invite of the owned-garden kind: the id proven by owner and salt, the ticket the inviter's own. */
    val isValidV2: Boolean
        get() = v >= 2 && owner != null && salt != null && inviter != null && ticket != null &&
            OwnedGarden.verify(gardenID, owner, salt) &&
            ticket.gardenID == gardenID && ticket.issuer == inviter.pubkey && ticket.verify()
}

/** The id of an owned garden: derived from its owner's key and a fresh salt, so anyone can check it. */
object OwnedGarden {
    fun newSalt(): String = Hex.encode(Sealing.randomBytes(16))

    /** 32 hex characters, URL-safe (it goes raw into the signaling room name). */
    fun id(ownerPublicKeyHex: String, salt: String): String =
        Hex.encode(MessageDigest.getInstance("SHA-256").digest(domain("garden", ownerPublicKeyHex, salt))).take(32)

    fun verify(gardenID: String, owner: String, salt: String): Boolean = id(owner, salt) == gardenID
}

/** The pairing id a Home shows and the phone repeats before it pairs. */
object HomePairing {
    /** `XXXX-XXXX-XXXX`: 6 bytes of SHA-256 over the Home's identity key. */
    fun chiefID(publicKeyHex: String): String =
        Hex.encode(MessageDigest.getInstance("SHA-256").digest(domain("chief-id", publicKeyHex)).copyOf(6))
            .uppercase().chunked(4).joinToString("-")
}
