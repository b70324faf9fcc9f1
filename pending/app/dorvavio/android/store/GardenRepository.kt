package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.EnvelopeStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.OwnedGarden
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the gardens and talks to them over the transport.
 */
class GardenRepository(
    private val db: DorvavioDb,
    private val transport: TransportManager,
    private val identityStore: IdentityStore,
    private val scope: CoroutineScope,
    private val envelopeStore: EnvelopeStore,
) {
    private val dao = db.dao()
    // Receive-drain job per garden.
    private val drains = mutableMapOf<String, Job>()
    private val privateDrains = mutableMapOf<String, Job>()
    private val crypto = GardenCrypto(
        dao,
        identityStore.identity,
        identityStore.kx,
        identityStore.previousKx,
    )
    private var restoring: Boolean = false
    /** Called for each sealed envelope sent, with its garden; set by the app. */
    var onSealedSent: (MessageEnvelope, String) -> Unit =
        { _, _ -> }

    /** Called for each received text message. */
    var onTextReceived: suspend (MessageEntity) -> Unit = {}

    var beforeErase: (suspend () -> Unit)? = null

    /** Called with a garden id and a private envelope. */
    var onPrivate: suspend (String, MessageEnvelope) -> Unit = { _, _ -> }

    /** Enable/disable the remote links feature. */
    var linksEnabled: Boolean = true

    /** Callback when this device was replaced by another. */
    var onReplaced: () -> Unit = {}

    /** Person public key of the main phone when this is a linked device.
     * null means this device is main. */
    var linkedPerson: () -> String? = { null }

    /** Callback when the main shows this linked device it has removed. */
    var onUnlinked: () -> Unit = {}
    private var unlinkSeen = false

    /** Capability announced to the gardens; "none" until known. */
    var capability: String = "none"
        private set
    private val capabilityKnown = CompletableDeferred<Unit>()

    suspend fun encryptionBlockers(gardenID: String): List<MemberEntity> =
        crypto.blockers(gardenID)

    private fun note(line: String) {
        transport.note(line)
    }

    private val silent: Boolean
        get() = identityStore.mustStaySilent

    val isLinkedDevice: Boolean
        get() = linkedPerson() != null

    private val myPerson: String
        get() = linkedPerson() ?: identityStore.identity.publicKeyHex

    /**
     * Connects every garden: refreshes owned ones, starts the drain and
     * announces capability and own profile.
     */
    suspend fun connectAll() {
        if (silent) return
        withTimeoutOrNull(5_000) { capabilityKnown.await() } // wait briefly for the capability before the first sends
        val me = identityStore.identity
        for (convo in dao.conversationsOnce()) {
            if (convo.isOwned) refresh(convo.id)
            connect(convo.id)
            ensureDrain(convo.id)
            send(convo.id, Envelopes.capability(capability, convo.id, me))
            announceKXOnce(convo.id) // own profile, each garden once
        }
    }

    /** Sends the own profile to a garden once. */
    private fun announceKXOnce(gardenID: String) {
        if (identityStore.kxAnnounced(gardenID)) return
        send(
            gardenID,
            Envelopes.profile(
                identityStore.myCard(),
                gardenID,
                identityStore.identity,
            ),
        )
        identityStore.markKxAnnounced(gardenID)
    }

    /**
     * Create new self-owned garden.
     * The id is derived from the own key plus a fresh salt.
     * Only works on the main device.
     */
    suspend fun createGarden(name: String, emoji: String): String {
        if (isLinkedDevice) throw IllegalStateException(
            "New gardens are planted on your main phone.",
        )
        val me = identityStore.identity
        val salt = OwnedGarden.newSalt()
        val id = OwnedGarden.id(me.publicKeyHex, salt)
        dao.upsertConversation(
            ConversationEntity(
                id = id,
                name = name,
                emoji = emoji,
                createdAt = System.currentTimeMillis(),
                ownerPublicKeyHex = me.publicKeyHex,
                createdSalt = salt,
            ),
        )
        connect(id)
        ensureDrain(id)
        sendStored(id, Envelopes.join(identityStore.myCard(), id, me))
        send(id, Envelopes.capability(capability, id, me))
        refresh(id)
        return id
    }

}
