package app.dorvavio.home

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * OpenSSH signatures over a file (`ssh-keygen -Y sign`, the SSHSIG format), checked with
 * the JDK's own Ed25519: ed25519 keys only, the message hashed with sha256 or sha512.
 */
object SshSig {
    private const val MAGIC = "SSHSIG"
    private const val KEY_TYPE = "ssh-ed25519"

    /** What goes before a raw 32-byte Ed25519 key to make it an X.509 SubjectPublicKeyInfo. */
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /**
     * True when [armoredSig] (`-----BEGIN SSH SIGNATURE-----` …) is a good signature of
     * [bytes] in [namespace] by [publicKey], an `ssh-ed25519 AAAA… [comment]` line.
     * Anything malformed, another key, another namespace or another key type is false.
     */
    fun verify(bytes: ByteArray, armoredSig: String, publicKey: String, namespace: String): Boolean = runCatching {
        val blob = Base64.getMimeDecoder().decode(
            armoredSig.trim()
                .removePrefix("-----BEGIN SSH SIGNATURE-----")
                .removeSuffix("-----END SSH SIGNATURE-----")
                .trim(),
        )
        val sig = ByteBuffer.wrap(blob)
        if (String(sig.take(MAGIC.length)) != MAGIC || sig.int != 1) return false
        val key = sig.string()
        val ns = sig.string()
        val reserved = sig.string()
        val hash = sig.string()
        val signature = ByteBuffer.wrap(sig.string())

        // The signing key must be the one we trust, and the signature made for our namespace.
        val (type, base64) = publicKey.trim().split(Regex("\\s+"))
        if (type != KEY_TYPE || !key.contentEquals(Base64.getDecoder().decode(base64))) return false
        if (String(ns) != namespace) return false
        val raw = ByteBuffer.wrap(key).let { if (String(it.string()) != KEY_TYPE) return false; it.string() }
        if (String(signature.string()) != KEY_TYPE) return false
        val digest = when (String(hash)) {
            "sha256" -> "SHA-256"
            "sha512" -> "SHA-512"
            else -> return false
        }

        // What was signed: the preamble, namespace, reserved field, hash name and the message's hash.
        val signed = ByteArrayOutputStream().apply {
            write(MAGIC.toByteArray())
            string(ns)
            string(reserved)
            string(hash)
            string(MessageDigest.getInstance(digest).digest(bytes))
        }.toByteArray()
        val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + raw))
        Signature.getInstance("Ed25519").run {
            initVerify(pub)
            update(signed)
            verify(signature.string())
        }
    }.getOrDefault(false)

    private fun ByteBuffer.take(n: Int): ByteArray = ByteArray(n).also { get(it) }

    /** An SSH `string`: a big-endian 32-bit length, then that many bytes. */
    private fun ByteBuffer.string(): ByteArray = take(int)

    private fun ByteArrayOutputStream.string(b: ByteArray) {
        write(ByteBuffer.allocate(4).putInt(b.size).array())
        write(b)
    }
}
