package app.dorvavio.android.store

import android.util.Log
import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.MessageEnvelope

class GardenRepository(
    private val dao: DorvavioDao,
    private val identityStore: IdentityStore,
    private val transport: TransportManager,
) {

    private val crypto = GardenCrypto(identityStore, dao)

    /** Called with the last sealed envelope of each local send and its garden. */
    var onSealedSent: (MessageEnvelope, String) -> Unit = { _, _ -> }

    var linksEnabled: Boolean = false

    suspend fun removeMember(gardenID: String, pubkey: String) {
        val garden = dao.conversation(gardenID) ?: return
        val identity = identityStore.identity
        val owner = garden.ownerPubkey ?: return
        if (owner != identity.publicKeyHex || pubkey == owner) return
        val events = membershipEvents(gardenID)
        // After the remove, re-admit every member that dropouts reports,
        // each with its own join value
        val carry = Membership.dropouts(
            issuer = owner,
            events = events,
            removedPubkey = pubkey,
            removedAtMillis = System.currentTimeMillis(),
        )
        sendStored(gardenID, Envelopes.remove(pubkey, gardenID, identity))
        for ((carryPair, keepJoinedAt) in carry) {
            sendStored(gardenID, Envelopes.admit(carryPair, keepJoinedAt, gardenID, identity))
        }
        membershipChanged(gardenID)
    }

    private suspend fun connect(gardenID: String) {
        if (!linksEnabled || getSilent()) return
        val garden = dao.conversation(gardenID) ?: return
        val members = dao.membersOnce(gardenID).map { it.pubkey }
        transport.connect(
            contactId = gardenID,
            identity = identityStore.identity,
            members = members,
            iAmMember = garden.iAmMember,
            invitingMembers = listOfNotNull(garden.inviterPubkey, garden.ownerPubkey),
        )
    }

    /** Sends a text message: seals it, stores it locally, then sends each envelope. */
    suspend fun sendText(gardenID: String, text: String) {
        val (envelopes, messageID) = crypto.outgoingText(text, gardenID)
        dao.insertMessage(
            MessageEntity(
                messageId = messageID,
                gardenID = gardenID,
                senderPubkey = identityStore.identity.publicKeyHex,
                text = text,
                sentAtMillis = envelopes.last().sentAtMillis,
                isMine = true,
            ),
        )
        dao.touchConversation(gardenID, System.currentTimeMillis())
        for (envelope in envelopes) send(gardenID, envelope)
        Log.d("dorvavio-transport", "test-mode ${envelopes.last().kind.name}")
        onSealedSent(envelopes.last(), gardenID)
    }

    /** Sends an image with its caption: seals it, stores the image and message
     *  rows, then sends each envelope. */
    suspend fun sendImage(gardenID: String, photo: PhotoEncoder.Encoded, caption: String) {
        val (envelopes, messageID) = crypto.outgoingImage(photo, caption, gardenID)
        dao.insertImage(ImageEntity(messageID, gardenID, photo.jpeg))
        dao.insertMessage(
            MessageEntity(
                messageId = messageID,
                gardenID = gardenID,
                senderPubkey = identityStore.identity.publicKeyHex,
                text = caption,
                sentAtMillis = envelopes.last().sentAtMillis,
                isMine = true,
                imageWidth = photo.width,
                imageHeight = photo.height,
            ),
        )
        dao.touchConversation(gardenID, System.currentTimeMillis())
        for (envelope in envelopes) send(gardenID, envelope)
        Log.d("dorvavio-transport", "test-mode image ${envelopes.last().encoded().length}B")
        onSealedSent(envelopes.last(), gardenID)
    }
}
