package app.dorvavio.android.store

import android.util.Log
import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.LinkBundle

class GardenRepository(
    private val identityStore: IdentityStore,
    private val dao: DorvavioDao,
) {

    private var onTextReceived: suspend (MessageEntity) -> Unit = {}

    private var restoring = false

    /// MARK: - Inbound

    /** Persist an opened message (and its photo, if any), mark it as ours when it came
     *  from the local person, and hand new messages from others to the text listener.
     */
    private suspend fun insertReceived(opened: GardenCrypto.Opened) {
        var entity = opened.message
        // Messages sent by the local person (this key, the person key or a linked
        // device) are stamped `isMine` unless the payload already says so.
        if (!entity.isMine) {
            if (isMyPerson(entity.conversationId, entity.senderPubkey)) {
                entity = entity.copy(isMine = true)
            }
        }
        opened.jpeg?.let { jpeg ->
            dao.insertImage(
                ImageEntity(messageId = entity.id, conversationId = entity.conversationId, jpeg = jpeg),
            )
        }
        val rowId = dao.insertMessage(entity)
        if (rowId == -1L) return
        val touchedAt = if (restoring) entity.sentAtMillis else System.currentTimeMillis()
        dao.touchConversation(entity.conversationId, touchedAt)

        // Test hook: log received text under the `dorvavio-transport` tag so the receive
        // path is observable without opening the notification.
        if (restoring) return // restored rows are neither logged nor announced
        Log.d("dorvavio-transport", "test-recv ${entity.body.take(80)}${if (entity.isImage) " [photo ${entity.imageW}x${entity.imageH} ${opened.jpeg?.size ?: 0}B]" else ""}")
        if (entity.isMine) return
        onTextReceived(entity)
    }

    /** True when [senderPubkey] belongs to this person (primary or a cluster sibling). */
    private suspend fun isMyPerson(gardenID: String, senderPubkey: String): Boolean {
        val myPub = identityStore.identity.publicKeyHex
        val myRelay = getMyPerson()
        if (senderPubkey == myPub || senderPubkey == myRelay) return true
        // Otherwise look the sender up among the garden's members.
        val members = dao.membersOnce(gardenID)
        return LinkedMembers.isMine(senderPubkey, myPub, myRelay) { pk ->
            members.firstOrNull { it.pubkey == pk }?.personPubkey
        }
    }

    /** Store sender keys that aren't installed yet; keys that don't decode to 32 bytes
     *  are skipped. Returns how many were newly stored. */
    suspend fun installSenderKeys(keys: List<LinkBundle.Key>): Int {
        var added = 0
        for (key in keys) {
            val bytes = Hex.decode(key.key) ?: continue
            if (bytes.size != 32) continue
            val id = SenderKeyEntity.id(key.gardenID, key.sender, key.keyID)
            if (dao.senderKey(id) == null) {
                dao.upsertSenderKey(
                    SenderKeyEntity(
                        id, key.gardenID, key.sender, key.keyID,
                        bytes, System.currentTimeMillis(), false,
                    ),
                )
                added++
            }
        }
        return added
    }

}
