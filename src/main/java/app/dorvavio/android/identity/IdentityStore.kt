package app.dorvavio.android.identity

import app.dorvavio.home.AtRest
import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.KxKeyPair
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Properties

/**
 * The device's identity, held on disk.
 */
class IdentityStore(private val dir: File) {

    private val rest get() = AtRest.of(dir)
    private val profileFile = File(dir, "profile.properties")
    private val props = Properties()

    init {
        if (profileFile.exists()) {
            // Read once at construction; later changes on disk are not reread.
            ByteArrayInputStream(rest.read(profileFile)).use(props::load)
        }
    }

    /** The identity key, created on first use. */
    val identity: Identity
        /**
         * Cached under the lock so concurrent first reads cannot create two different seeds; later
         * reads reuse the same key.
         */
        @Synchronized get() = identityKey ?: Identity(loadOrCreateSecret("identity.seed")).also { identityKey = it }
    private var identityKey: Identity? = null

    /** The key-exchange key pair, created on first use. */
    val kx: KxKeyPair
        @Synchronized get() = kxKey ?: KxKeyPair(loadOrCreateSecret("identity.kx")).also { kxKey = it }
    private var kxKey: KxKeyPair? = null

    /** Our previous kx key pair, if any. */
    var previousKx: KxKeyPair? = null
        private set

    // ---- Profile -------------------------------------------------------------

    var displayName: String
        get() = props.getProperty("profile.name", "")
        set(v) = put("profile.name", v)

    var avatarEmoji: String
        get() = props.getProperty("profile.emoji", "🤖")
        set(v) = put("profile.emoji", v)

    val hasProfile: Boolean get() = displayName.isNotBlank()

    // ---- Device presence in this identity --------------------------------------

    /** Which of this identity's devices we are; `0` means not set. */
    var deviceEpoch: Long
        get() = props.getProperty("device.epoch", "0").toLong()
        set(v) = put("device.epoch", v.toString())

    /** Whether this device has been replaced by another one. */
    var replacedElsewhere: Boolean
        get() = props.getProperty("device.replaced") == "1"
        set(v) = put("device.replaced", if (v) "1" else "0")

    /** This device must stay silent once it has been replaced elsewhere. */
    val mustStaySilent: Boolean get() = replacedElsewhere

    /** Whether the CURRENT kx key has been announced in [gardenID]. */
    fun kxAnnounced(gardenID: String): Boolean =
        props.getProperty("kx.announced.$gardenID.${kx.publicKeyHex.take(16)}") == "1"

    /**
     * The key includes the first 16 hex characters of the current kx public key, so a new kx key
     * reads as not announced in every garden.
     */
    fun markKxAnnounced(gardenID: String) {
        put("kx.announced.$gardenID.${kx.publicKeyHex.take(16)}", "1")
    }

    /** What to hand out: public keys and the profile only. */
    fun myCard(): ContactCard = ContactCard(
        pubkey = identity.publicKeyHex,
        displayName = displayName,
        emoji = avatarEmoji,
        kx = kx.publicKeyHex,
        deviceEpoch = deviceEpoch.takeIf { it > 0 },
    )

    /** Forget the identity. */
    @Synchronized fun reset() {
        listOf("identity.seed", "identity.kx", "profile.properties").forEach {
            File(dir, it).delete()
        }
        props.clear()
        // Clearing the caches makes the next access create fresh secrets, because their files are
        // gone.
        identityKey = null
        kxKey = null
    }

    // ---- internals ----------------------------------------------------------

    private fun put(key: String, value: String) {
        props.setProperty(key, value)
        // Every change rewrites the whole profile file.
        val buf = ByteArrayOutputStream()
        props.store(buf, "svayad profile")
        rest.write(profileFile, buf.toByteArray())
    }

    private fun loadOrCreateSecret(name: String): ByteArray {
        val file = File(dir, name)
        // A file of the wrong length throws instead of being replaced, so a damaged seed never
        // silently becomes a new identity.
        if (file.exists()) return rest.read(file).also { s ->
            require(s.size == 32) { "$name is damaged" }
        }
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Written before returning, so the same secret comes back after a restart.
        rest.write(file, fresh)
        return fresh
    }
}
