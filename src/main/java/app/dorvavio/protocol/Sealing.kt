package app.dorvavio.protocol

import kotlinx.serialization.Serializable
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric sealing (AES-256-GCM), HKDF-SHA256, and the sender-key scheme built on them: a
 * sender key reaches each member in a box only that member's kx key opens, and each sealed
 * message is sealed under a key derived from the sender key and its number.
 */
object Sealing {
    private val random = SecureRandom()
    private const val NONCE = 12
    private const val TAG_BITS = 128

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** RFC 5869 HKDF-SHA256 of [ikm], 32 bytes. An empty [salt] stands for 32 zero bytes, as the RFC says. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(1)
        return mac.doFinal()
    }

    /** [plaintext] sealed under the 32-byte [key], bound to [aad]: one line of base64 of nonce ‖ ciphertext ‖ tag. */
    fun seal(plaintext: ByteArray, key: ByteArray, aad: ByteArray): String {
        require(key.size == 32) { "a sealing key is 32 bytes" }
        val nonce = randomBytes(NONCE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad)
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plaintext))
    }

    /** The plaintext of [armor]; throws on a wrong key, a wrong [aad], tampering or bad armor. */
    fun open(armor: String, key: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32) { "a sealing key is 32 bytes" }
        val raw = Base64.getDecoder().decode(armor.trim())
        require(raw.size >= NONCE + TAG_BITS / 8) { "sealed text too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, raw, 0, NONCE))
        cipher.updateAAD(aad)
        return cipher.doFinal(raw, NONCE, raw.size - NONCE)
    }

    /** A fresh 32-byte sender key. */
    fun newSenderKey(): ByteArray = randomBytes(32)

    /** A fresh sender-key id: hex, so it shows verbatim in an envelope's JSON. */
    fun newKeyID(): String = Hex.encode(randomBytes(16))

    /**
     * [secret] in a box for [to] whose kx key is [theirKx]: a one-time X25519 key agrees with
     * theirs, HKDF makes the box key, and the box is bound to the garden, sender, recipient and key id.
     */
    fun makeBox(secret: ByteArray, to: String, theirKx: ByteArray, gardenID: String, from: String, keyID: String): SenderKeyBox {
        val eph = KxKeyPair.ephemeral()
        val k = hkdf(eph.agree(theirKx), eph.publicKey + theirKx, "dorvavio/v1/sender-key-box".toByteArray())
        val ct = seal(secret, k, domain("sender-key", gardenID, from, to, keyID))
        return SenderKeyBox(to, eph.publicKeyHex, ct)
    }

    /** The sender key in [box], opened with [kx]; throws when [kx] is not the box's recipient key or anything was changed. */
    fun openBox(box: SenderKeyBox, kx: KxKeyPair, gardenID: String, sender: String, keyID: String): ByteArray {
        val epk = requireNotNull(Hex.decode(box.epk)) { "bad box key" }
        val k = hkdf(kx.agree(epk), epk + kx.publicKey, "dorvavio/v1/sender-key-box".toByteArray())
        return open(box.ct, k, domain("sender-key", gardenID, sender, box.to, keyID))
    }

    /** [inner] sealed as message number [n] under sender key [secret], bound to the garden and sender. */
    fun sealMessage(inner: InnerMessage, secret: ByteArray, keyID: String, n: Int, gardenID: String, sender: String): SealedBody {
        val pt = dorvavioWireJson.encodeToString(InnerMessage.serializer(), inner).toByteArray(Charsets.UTF_8)
        return SealedBody(keyID, n, seal(pt, messageKey(secret, keyID, n), domain("sealed", gardenID, sender, keyID, n)))
    }

    /** The message in [body]; throws on a wrong key, another garden or sender, or tampering. */
    fun openMessage(body: SealedBody, secret: ByteArray, gardenID: String, sender: String): InnerMessage {
        val pt = open(body.ct, messageKey(secret, body.keyID, body.n), domain("sealed", gardenID, sender, body.keyID, body.n))
        return dorvavioWireJson.decodeFromString(InnerMessage.serializer(), String(pt, Charsets.UTF_8))
    }

    private fun messageKey(secret: ByteArray, keyID: String, n: Int): ByteArray =
        hkdf(secret, ByteArray(0), domain("sealed-key", keyID, n))
}

/** The plaintext inside a `sealed` envelope: `text` (the text), `image` ([ImageBody] JSON) or `pushToken` ([PushTokenBody] JSON). */
@Serializable
data class InnerMessage(val kind: String, val body: String)

/** The body of a `sealed` envelope: message [n] under sender key [keyID]. */
@Serializable
data class SealedBody(val keyID: String, val n: Int, val ct: String)

/** The body of a `senderKey` envelope: the key [keyID] in one box per member. */
@Serializable
data class SenderKeyBody(val keyID: String, val boxes: List<SenderKeyBox>)

/** A sender key sealed to [to]'s kx key, with the one-time public key [epk] (hex). */
@Serializable
data class SenderKeyBox(val to: String, val epk: String, val ct: String)
