package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.LinkBundle
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.OwnedGarden
import app.dorvavio.protocol.SenderKeyBody
import app.dorvavio.protocol.dorvavioWireJson

class GardenRepository(
    private val dao: DorvavioDao,
    private val deviceScope: DeviceScope,
) {
    private val identityStore: IdentityStore = deviceScope.store
    private var capability: String = deviceScope.capabilityName

    /**
     * Join a garden from a link bundle as one of our own linked devices. Returns false without
     * joining if the bundle doesn't verify or isn't meant for [person].
     */
    suspend fun joinAsLinkedDevice(garden: LinkBundle.Garden, person: String): Boolean {
        val owner = garden.owner ?: return false
        val salt = garden.salt ?: return false
        if (!OwnedGarden.verify(garden.gardenID, owner, salt)) return false // not a real garden
        val me = identityStore.myCard()
        // Must be for one of our own devices.
        if (me.device?.person != person) return false

        // Already a member of this garden: nothing to do, and no second join announcement.
        val existing = dao.conversation(garden.gardenID)
        if (existing != null && existing.iAmMember) return true

        // Store the garden with its real owner, waiting as "pending".
        dao.upsertConversation(
            ConversationEntity(
                id = garden.gardenID,
                name = garden.name,
                emoji = garden.emoji,
                createdAtMillis = System.currentTimeMillis(),
                ownerPubkey = owner,
                salt = salt,
                ownerPerson = person,
                role = "pending",
            ),
        )
        val myKey = identityStore.identity

        connect(garden.gardenID)
        ensureDrain(garden.gardenID)
        // Announce within the garden.
        val join = Envelopes.join(me, garden.gardenID, myKey)
        sendStored(garden.gardenID, join)
        // Prove our capability for this garden.
        val cap = Envelopes.capability(capability, garden.gardenID, myKey)
        send(garden.gardenID, cap)
        membershipChanged(garden.gardenID)
        note("[${garden.gardenID.take(8)}] linked device joined ${garden.name}")
        return true
    }

    /**
     * Unlink one of our own devices from every garden we own and are a member of, by sending an
     * `unlink` into each. Not available on a linked device. Returns the number of gardens it was
     * removed from.
     */
    suspend fun unlinkDevice(device: String): Int {
        if (isLinkedDevice()) return 0 // a linked device can't unlink
        if (device == identityStore.identity.publicKeyHex) return 0 // can't unlink ourselves
        val me = identityStore.identity
        var n = 0
        dao.conversationsOnce().forEach { c ->
            if (c.isOwned && c.iAmMember) {
                val env = Envelopes.unlink(device, c.id, me)
                sendStored(c.id, env)
                membershipChanged(c.id)
                n++
            }
        }
        note("unlinked ${device.take(8)} in $n garden(s)")
        return n
    }

    /**
     * Which members each of our own devices is missing, worked out from the stored join and
     * senderKey envelopes of this garden.
     */
    suspend fun outdatedMembers(gardenID: String): Map<String, List<String>> {
        val meKey = identityStore.identity.publicKeyHex
        // Our own devices: the members tagged with our person.
        val devices = dao.membersOnce(gardenID)
            .filter { it.person == getMyPerson() }
            .map { it.pubkey }.toMutableSet()
        // On a linked device, count our own key as one of the devices too.
        if (isLinkedDevice()) devices += meKey
        if (devices.isEmpty()) return emptyMap()

        val firstJoin = hashMapOf<String, Long>() // deviceKey -> earliest join time
        val sent = mutableListOf<OutdatedMembers.SentKey>()
        dao.envelopesOfKinds(gardenID, listOf("join", "senderKey")).forEach { e ->
            if (e.kind == "join") {
                if (e.senderPubkey in devices) {
                    firstJoin[e.senderPubkey] =
                        minOf(firstJoin[e.senderPubkey] ?: Long.MAX_VALUE, e.sentAtMillis)
                }
            } else {
                val body = runCatching {
                    val env = MessageEnvelope.decode(e.raw)
                    dorvavioWireJson.decodeFromString(SenderKeyBody.serializer(), env.body)
                }.getOrNull() ?: return@forEach
                sent += OutdatedMembers.SentKey(e.senderPubkey, e.sentAtMillis, body.boxes.map { it.to }.toSet())
            }
        }
        return OutdatedMembers.missing(sent, firstJoin, devices + getMyPerson() + meKey)
    }

    /** Store whether this garden keeps full-size photos. */
    suspend fun setKeepFullPhotos(gardenID: String, keep: Boolean) {
        dao.setKeepFullPhotos(gardenID, keep)
    }
}
