/*
 * A Room data-access interface over one database holding conversations, their members, messages
 * and JPEG images, received envelopes, sender keys and carried entries. Queries returning Flow
 * re-emit whenever their table changes, while the suspend "Once" variants return a single
 * snapshot. The IGNORE inserts return the new row id, or -1 when a conflicting row already exists,
 * so callers can tell new data from repeats. Removing a conversation takes separate delete calls
 * per table, keyed by conversation id or garden id, because no single call here clears them all.
 */
package app.dorvavio.android.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation of this interface at build time from the annotations.
 */
@Dao
interface DorvavioDao {
    /**
     * Sorted by lastActivityAt descending, so touchConversation moves a conversation to the top of
     * the next emission.
     */
    @Query("SELECT * FROM conversations ORDER BY lastActivityAt DESC") fun conversations(): Flow<List<ConversationEntity>>
    @Query("SELECT * FROM conversations") suspend fun conversationsOnce(): List<ConversationEntity>
    @Query("SELECT * FROM conversations WHERE id = :id") suspend fun conversation(id: String): ConversationEntity?
    @Upsert suspend fun upsertConversation(c: ConversationEntity)
    /**
     * An id with no matching row changes nothing and raises no error.
     */
    @Query("UPDATE conversations SET lastActivityAt = :at WHERE id = :id") suspend fun touchConversation(id: String, at: Long)
    @Query("DELETE FROM conversations WHERE id = :id") suspend fun deleteConversation(id: String)

    @Query("SELECT * FROM members WHERE conversationId = :conversationId") fun members(conversationId: String): Flow<List<MemberEntity>>
    @Query("SELECT * FROM members WHERE conversationId = :conversationId") suspend fun membersOnce(conversationId: String): List<MemberEntity>
    @Upsert suspend fun upsertMember(m: MemberEntity)
    /**
     * Matches on person rather than conversation, so the result can hold rows from many
     * conversations.
     */
    @Query("SELECT * FROM members WHERE person = :person") fun devicesOf(person: String): Flow<List<MemberEntity>>
    @Query("SELECT * FROM members WHERE person = :person") suspend fun devicesOfOnce(person: String): List<MemberEntity>
    @Query("DELETE FROM members WHERE conversationId = :conversationId AND pubkey = :pubkey") suspend fun deleteMember(conversationId: String, pubkey: String)
    @Query("DELETE FROM members WHERE conversationId = :conversationId") suspend fun deleteMembers(conversationId: String)
    /**
     * Flips isBlocked on every member row with this pubkey across all conversations, unlike
     * blockIn, which touches one conversation only.
     */
    @Query("UPDATE members SET isBlocked = :blocked WHERE pubkey = :pubkey") suspend fun setBlocked(pubkey: String, blocked: Boolean)
    /**
     * True as soon as any single row for the pubkey is blocked, even if other rows are not.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM members WHERE pubkey = :pubkey AND isBlocked = 1)") suspend fun isBlockedAnywhere(pubkey: String): Boolean
    /**
     * The capabilityAt <= :at guard drops stale updates: with a stored value of 500, a call with
     * at = 400 changes no row, while 500 or 600 overwrite it, so an equal timestamp wins.
     */
    @Query("UPDATE members SET capabilityClass = :capability, capabilityAt = :at WHERE conversationId = :conversationId AND pubkey = :pubkey AND capabilityAt <= :at")
    suspend fun setCapability(conversationId: String, pubkey: String, capability: String, at: Long)

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY sentAtMillis ASC") fun messages(conversationId: String): Flow<List<MessageEntity>>
    /**
     * BETWEEN is inclusive, so messages sent exactly at start or end are returned.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND sentAtMillis BETWEEN :start AND :end ORDER BY sentAtMillis ASC")
    suspend fun messagesBetween(conversationId: String, start: Long, end: Long): List<MessageEntity>
    /**
     * With IGNORE, an existing row with the same key is left untouched and -1 comes back instead
     * of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertMessage(m: MessageEntity): Long
    @Query("DELETE FROM messages WHERE conversationId = :conversationId") suspend fun deleteMessages(conversationId: String)

    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertImage(i: ImageEntity): Long
    /**
     * Returns null when no image row exists for that message id.
     */
    @Query("SELECT jpeg FROM images WHERE messageID = :id") suspend fun image(id: String): ByteArray?
    @Query("DELETE FROM images WHERE conversationId = :conversationId") suspend fun deleteImages(conversationId: String)

    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertEnvelope(e: EnvelopeEntity): Long
    @Query("SELECT EXISTS(SELECT 1 FROM envelopes WHERE messageID = :id)") suspend fun hasEnvelope(id: String): Boolean
    @Query("SELECT messageID, sentAtMillis, kind FROM envelopes WHERE gardenID = :gardenID") suspend fun held(gardenID: String): List<HeldRow>
    @Query("SELECT * FROM envelopes WHERE gardenID = :gardenID AND kind IN (:kinds)") suspend fun envelopesOfKinds(gardenID: String, kinds: List<String>): List<EnvelopeEntity>
    /**
     * Returned oldest first by send time.
     */
    @Query("SELECT * FROM envelopes WHERE gardenID = :gardenID AND kind IN (:kinds) AND senderPubkey IN (:senders) ORDER BY sentAtMillis ASC")
    suspend fun envelopesFromSenders(gardenID: String, senders: List<String>, kinds: List<String>): List<EnvelopeEntity>
    @Query("UPDATE conversations SET membership = :membership, pendingJson = :pendingJson WHERE id = :id")
    suspend fun setMembership(id: String, membership: String, pendingJson: String?)
    @Query("UPDATE conversations SET name = :name, emoji = :emoji WHERE id = :id") suspend fun renameConversation(id: String, name: String, emoji: String)
    @Query("UPDATE conversations SET declinedJoinIDs = :ids WHERE id = :id") suspend fun setDeclined(id: String, ids: String)
    @Query("SELECT * FROM envelopes WHERE messageID IN (:ids)") suspend fun envelopes(ids: List<String>): List<EnvelopeEntity>
    @Query("DELETE FROM envelopes WHERE gardenID = :gardenID") suspend fun deleteEnvelopes(gardenID: String)
    @Query("SELECT * FROM envelopes WHERE gardenID = :gardenID AND senderPubkey = :sender AND kind = :kind")
    suspend fun envelopesFrom(gardenID: String, sender: String, kind: String): List<EnvelopeEntity>

    // Sender keys.
    @Query("SELECT * FROM senderKeys WHERE gardenID = :gardenID AND isMine = 1 AND isCurrent = 1 LIMIT 1")
    suspend fun currentKey(gardenID: String): SenderKeyEntity?
    @Query("SELECT * FROM senderKeys WHERE id = :id") suspend fun senderKey(id: String): SenderKeyEntity?
    @Upsert suspend fun upsertSenderKey(k: SenderKeyEntity)
    /**
     * After this call currentKey returns null until a key with isMine and isCurrent set is
     * upserted, so retiring must come before storing the new current key.
     */
    @Query("UPDATE senderKeys SET isCurrent = 0 WHERE gardenID = :gardenID AND isMine = 1") suspend fun retireMyKeys(gardenID: String)
    @Query("DELETE FROM senderKeys WHERE gardenID = :gardenID") suspend fun deleteSenderKeys(gardenID: String)
    @Query("UPDATE conversations SET needsKeyRotation = :value WHERE id = :id") suspend fun setNeedsKeyRotation(id: String, value: Boolean)

    /**
     * A null value is written as-is and clears the stored marker.
     */
    @Query("UPDATE conversations SET pushTokenSent = :value WHERE id = :id") suspend fun setPushTokenSent(id: String, value: String?)
    /**
     * Clears both push columns on every member row holding one of the tokens, in any conversation.
     */
    @Query("UPDATE members SET pushPlatform = NULL, pushToken = NULL WHERE pushToken IN (:tokens)") suspend fun forgetPushTokens(tokens: List<String>)

    // Burial.
    @Query("UPDATE envelopes SET kind = 'tombstone', raw = '' WHERE messageID = :id") suspend fun buryEnvelope(id: String): Int
    /**
     * Buried envelopes keep their row with kind 'tombstone' and an emptied raw, so hasEnvelope
     * still answers true for their id.
     */
    @Query("SELECT * FROM envelopes WHERE kind = 'tombstone'") suspend fun tombstones(): List<EnvelopeEntity>

    // Storage: messages and photos.
    @Query("SELECT * FROM messages ORDER BY sentAtMillis ASC") suspend fun allMessages(): List<MessageEntity>
    @Query("SELECT * FROM messages WHERE id = :id") suspend fun message(id: String): MessageEntity?
    @Query("SELECT messageID AS id, length(jpeg) AS bytes FROM images") suspend fun imageSizes(): List<ImageSize>
    /**
     * Only updates; nothing is inserted when no image exists for the id.
     */
    @Query("UPDATE images SET jpeg = :jpeg WHERE messageID = :id") suspend fun replaceImage(id: String, jpeg: ByteArray)
    @Query("UPDATE messages SET imageTrimmed = :trimmed WHERE id = :id") suspend fun setTrimmed(id: String, trimmed: Boolean)
    @Query("DELETE FROM messages WHERE id IN (:ids)") suspend fun deleteMessagesByID(ids: List<String>)
    @Query("DELETE FROM images WHERE messageID IN (:ids)") suspend fun deleteImagesByID(ids: List<String>)
    @Query("UPDATE conversations SET keepFullPhotos = :keep WHERE id = :id") suspend fun setKeepFullPhotos(id: String, keep: Boolean)

    // Whole-table reads.
    @Query("SELECT * FROM envelopes WHERE gardenID = :gardenID ORDER BY sentAtMillis ASC, messageID ASC")
    suspend fun envelopesOfGarden(gardenID: String): List<EnvelopeEntity>
    /**
     * Returns keys of every garden, including keys that are no longer current.
     */
    @Query("SELECT * FROM senderKeys") suspend fun senderKeysOnce(): List<SenderKeyEntity>

    // Blocks a member within one conversation only.
    @Query("UPDATE members SET isBlocked = 1 WHERE conversationId = :conversationId AND pubkey = :pubkey")
    suspend fun blockIn(conversationId: String, pubkey: String)
    /**
     * MAX over no rows yields SQL NULL, hence null for a conversation with no messages.
     */
    @Query("SELECT MAX(sentAtMillis) FROM messages WHERE conversationId = :conversationId") suspend fun lastMessageAt(conversationId: String): Long?
    @Query("SELECT COUNT(*) FROM messages") suspend fun messageCount(): Int
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE id = :id)") suspend fun hasMessage(id: String): Boolean

    // Carried entries.
    @Query("SELECT * FROM carried") suspend fun carried(): List<CarriedEntity>
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertCarried(c: CarriedEntity): Long
    /**
     * The comparison is strict, so entries whose epoch equals oldest are kept.
     */
    @Query("DELETE FROM carried WHERE epoch < :oldest") suspend fun deleteCarriedBefore(oldest: Long)
    /**
     * Pairs with deleteOldestCarried: with 120 entries and a cap of 100, a caller would delete the
     * oldest 20.
     */
    @Query("SELECT COUNT(*) FROM carried") suspend fun carriedCount(): Int
    // Drops the n entries with the lowest epoch.
    @Query("DELETE FROM carried WHERE id IN (SELECT id FROM carried ORDER BY epoch ASC LIMIT :n)")
    suspend fun deleteOldestCarried(n: Int)
}
