package app.dorvavio.protocol

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

/** X.509 prefixes that turn a raw 32-byte Ed25519 / X25519 public key into a JDK key. */
private val ED25519_X509 = Hex.decode("302a300506032b6570032100")!!
private val X25519_X509 = Hex.decode("302a300506032b656e032100")!!

/**
 * The JDK's key pair for a 32-byte [seed]: its generators draw the private key as 32 random
 * bytes, so a random that hands out the seed gives the pair of that seed (and its public key,
 * which the JDK has no other way to derive).
 */
private fun pairFromSeed(algorithm: String, spec: NamedParameterSpec, seed: ByteArray): KeyPair {
    require(seed.size == 32) { "a $algorithm seed is 32 bytes" }
    val fixed = object : SecureRandom() {
        override fun nextBytes(bytes: ByteArray) {
            seed.copyInto(bytes, 0, 0, bytes.size)
        }
    }
    return KeyPairGenerator.getInstance(algorithm).run {
        initialize(spec, fixed)
        generateKeyPair()
    }
}

/** The raw 32-byte key at the end of an X.509 public key. */
private fun rawPublic(pair: KeyPair): ByteArray = pair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

/**
 * This device's Ed25519 identity, from the 32-byte seed kept in `identity.seed`. Not a data
 * class, so the seed never shows in a `toString()`.
 */
class Identity(seed: ByteArray) {
    private val pair = pairFromSeed("Ed25519", NamedParameterSpec.ED25519, seed)

    /** The raw 32-byte public key, lowercase hex (64 characters). */
    val publicKeyHex: String = Hex.encode(rawPublic(pair))

    /** A 64-byte Ed25519 signature of [message]. */
    fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(message)
            sign()
        }

    companion object {
        /** Whether [signature] is [publicKeyHex]'s over [message]. Never throws: a malformed key or signature is false. */
        fun verify(signature: ByteArray, message: ByteArray, publicKeyHex: String): Boolean =
            runCatching {
                val raw = Hex.decode(publicKeyHex) ?: return false
                if (raw.size != 32 || signature.size != 64) return false
                val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509 + raw))
                Signature.getInstance("Ed25519").run {
                    initVerify(key)
                    update(message)
                    verify(signature)
                }
            }.getOrDefault(false)
    }
}

/** This device's X25519 key-exchange key, from the 32-byte seed kept in `identity.kx`. */
class KxKeyPair(seed: ByteArray) {
    private val pair = pairFromSeed("X25519", NamedParameterSpec.X25519, seed)

    /** The raw 32-byte public key. */
    val publicKey: ByteArray = rawPublic(pair)

    /** [publicKey] as hex, the form a [ContactCard] carries. */
    val publicKeyHex: String = Hex.encode(publicKey)

    /** The X25519 shared secret with [peerPublic] (raw 32 bytes); throws on a bad key. */
    internal fun agree(peerPublic: ByteArray): ByteArray = x25519(pair, peerPublic)

    internal companion object {
        /** A fresh random pair, for a box's one-time key. */
        fun ephemeral(): KxKeyPair = KxKeyPair(Sealing.randomBytes(32))
    }
}

private fun x25519(pair: KeyPair, peerPublic: ByteArray): ByteArray {
    require(peerPublic.size == 32) { "an X25519 key is 32 bytes" }
    val peer = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(X25519_X509 + peerPublic))
    return KeyAgreement.getInstance("X25519").run {
        init(pair.private)
        doPhase(peer, true)
        generateSecret()
    }
}
