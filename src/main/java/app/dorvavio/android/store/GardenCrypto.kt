package app.dorvavio.android.store

import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.ImageBody
import app.dorvavio.protocol.InnerMessage
import app.dorvavio.protocol.KxKeyPair
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.PushTokenBody
import app.dorvavio.protocol.SealedBody
import app.dorvavio.protocol.Sealing
import app.dorvavio.protocol.SenderKeyBody
import app.dorvavio.protocol.dorvavioWireJson

/**
 * The sender-keys engine for one identity: builds the outgoing
 * envelope batch for a garden and turns incoming sealed envelopes back
 * into messages.
 *
 * Sending: when a fresh send key is minted, the same batch carries the
 * `senderKey` envelope and the sealed message. Incoming: senderKey
 * envelopes are opened with my kx key.
 */
class GardenCrypto(
    private val dao: DorvavioDao,
    private val identity: Identity,
    private val kx: KxKeyPair,
    /** The previous kx key, also tried when opening senderKey boxes. */
    private val previousKx: KxKeyPair? = null,
) {
    companion object {
        /**
         * 604_800_000 ms is 7 days (7 × 24 × 3600 × 1000).
         */
        const val MAX_KEY_AGE_MILLIS = 604_800_000L
        /**
         * No message is sealed under a key whose nextN has reached 1000.
         */
        const val MAX_MESSAGES_PER_KEY = 1000
    }

    private val me get() = identity.publicKeyHex

    /** Members we cannot currently address (no kx key) block sealed
     *  sends. */
    suspend fun blockers(gardenID: String): List<MemberEntity> = dao.membersOnce(gardenID).filter { it.kx == null }

    /** Build the batch (senderKey envelope + sealed message) for a text,
     *  or fall back to a plaintext text envelope if some member can't be
     *  addressed. The returned message id is the last envelope's. */
    suspend fun outgoingText(
        text: String,
        gardenID: String,
    ): Pair<List<MessageEnvelope>, String> {
        // A member without a kx key can't receive a box: send plaintext.
        if (blockers(gardenID).isNotEmpty()) {
            val env = Envelopes.text(text, gardenID, identity)
            return listOf(env) to env.messageID
        }
        // A garden where every member has a kx key always gets the sealed path. Otherwise the text
        // goes out in plaintext.
        val out = outgoingSealed(InnerMessage(kind = "text", body = text), gardenID)
        // The sealed envelope is always last, after any senderKey envelope, so its id is the
        // message id.
        return out to out.last().messageID
    }

    /** A photo send: one sealed image envelope, no plaintext fallback.
     *  A garden with a member that can't be addressed cannot receive
     *  images. */
    suspend fun outgoingImage(
        photo: PhotoEncoder.Encoded,
        caption: String,
        gardenID: String,
    ): Pair<List<MessageEnvelope>, String> {
        // Images have no plaintext fallback, so any blocker fails the send.
        if (blockers(gardenID).isNotEmpty()) {
            throw IllegalStateException("Photos need everyone in the garden on an updated Dorvavio.")
        }
        val payload =
            dorvavioWireJson.encodeToString(
                ImageBody.serializer(),
                ImageBody.make(photo.jpeg, photo.width, photo.height, caption),
            )
        val out = outgoingSealed(InnerMessage(kind = "image", body = payload), gardenID)
        return out to out.last().messageID
    }

    /** The core batch builder: my current send key (minting + distributing
     *  one when due), then the sealed envelope. Text and image alike ride
     *  this path. */
    suspend fun outgoingSealed(
        inner: InnerMessage,
        gardenID: String,
    ): List<MessageEnvelope> {
        // When a key is minted, its senderKey envelope is added first, so it always precedes the
        // sealed envelope in the batch.
        val batch = mutableListOf<MessageEnvelope>()
        val conversation = dao.conversation(gardenID)
        val key =
            dao.currentKey(gardenID)?.takeIf { !rotationDue(it, conversation?.needsKeyRotation == true) && distributed(it) }
                ?: run {
                    // No usable key (none, rotation due, or stale
                    // distribution): mint one and distribute to every
                    // member.
                    val (fresh, skEnvelope) = rotate(gardenID)
                    batch += skEnvelope
                    fresh
                }

        // Persisting nextN + 1 before sealing means a failure after this line skips n rather than
        // reusing it, so each counter value is sealed at most once under a key.
        val n = key.nextN
        dao.upsertSenderKey(key.copy(nextN = n + 1))
        val sealed = Sealing.sealMessage(inner, key.secret, key.keyID, n, gardenID, me)
        batch +=
            MessageEnvelope.make(
                PayloadKind.sealed,
                dorvavioWireJson.encodeToString(SealedBody.serializer(), sealed),
                gardenID,
                identity,
            )
        return batch
    }

    /** Whether my `senderKey` envelope for `key` is among the stored
     *  envelopes. Keys younger than a minute count as distributed. */
    private suspend fun distributed(key: SenderKeyEntity): Boolean {
        // Without this one-minute grace, a key minted moments ago whose senderKey envelope is not
        // yet among the stored envelopes would be treated as undistributed and rotated again on
        // every send.
        if (System.currentTimeMillis() - key.createdAt < 60_000) return true
        return dao
            .envelopesOfKinds(key.gardenID, listOf("senderKey"))
            .any { it.senderPubkey == me && it.raw.contains(key.keyID) }
    }

    /** Rotate when flagged, when the key is older than
     *  MAX_KEY_AGE_MILLIS, or after MAX_MESSAGES_PER_KEY messages. */
    private fun rotationDue(
        key: SenderKeyEntity,
        flagged: Boolean,
    ): Boolean =
        flagged ||
            System.currentTimeMillis() - key.createdAt > MAX_KEY_AGE_MILLIS ||
            key.nextN >= MAX_MESSAGES_PER_KEY

    /** Retire my keys, mint a fresh one, distribute it as a `senderKey`
     *  envelope. */
    private suspend fun rotate(gardenID: String): Pair<SenderKeyEntity, MessageEnvelope> {
        // My old keys are retired before the fresh one is stored, so only the fresh record is
        // current.
        dao.retireMyKeys(gardenID)
        val secret = Sealing.newSenderKey()
        val keyID = Sealing.newKeyID()

        val members = dao.membersOnce(gardenID).filter { it.pubkey != me }
        val boxes =
            members.mapNotNull { m ->
                val theirKx = Hex.decode(m.kx ?: return@mapNotNull null) ?: return@mapNotNull null
                Sealing.makeBox(secret, m.pubkey, theirKx, gardenID, me, keyID)
            } +
                // Self-box: one addressed to my own kx key.
                Sealing.makeBox(secret, me, kx.publicKey, gardenID, me, keyID)

        val body = SenderKeyBody(keyID = keyID, boxes = boxes)
        val skEnvelope =
            MessageEnvelope.make(
                PayloadKind.senderKey,
                dorvavioWireJson.encodeToString(SenderKeyBody.serializer(), body),
                gardenID,
                identity,
            )
        val record =
            SenderKeyEntity(
                id = SenderKeyEntity.id(gardenID, me, keyID),
                gardenID = gardenID,
                senderPubkey = me,
                keyID = keyID,
                secret = secret,
                createdAt = System.currentTimeMillis(),
                isMine = true,
                isCurrent = true,
            )
        dao.upsertSenderKey(record)
        // Clearing the flag lets the next send reuse this key instead of minting again.
        dao.setNeedsKeyRotation(gardenID, false)
        return record to skEnvelope
    }

    /** A `senderKey` envelope just landed: open the box addressed to me
     *  (current kx key, then the previous one), install the key under
     *  the sender, and decrypt any sealed messages already held from
     *  this sender. */
    suspend fun ingestSenderKey(env: MessageEnvelope): List<Opened> {
        val body =
            runCatching {
                dorvavioWireJson.decodeFromString(SenderKeyBody.serializer(), env.body)
            }.getOrNull() ?: return emptyList()
        val myBox = body.boxes.firstOrNull { it.to == me } ?: return emptyList()
        // The current kx key is tried first, then the previous one, so boxes sealed to my old kx
        // key still open.
        val secret =
            listOfNotNull(kx, previousKx).firstNotNullOfOrNull { key ->
                runCatching {
                    Sealing.openBox(myBox, key, env.gardenID, env.senderPubkey, body.keyID)
                }.getOrNull()
            } ?: return emptyList()

        val id = SenderKeyEntity.id(env.gardenID, env.senderPubkey, body.keyID)
        // An existing record is kept as is, so a replayed envelope neither overwrites the secret
        // nor resets createdAt.
        if (dao.senderKey(id) == null) {
            dao.upsertSenderKey(
                SenderKeyEntity(
                    id = id,
                    gardenID = env.gardenID,
                    senderPubkey = env.senderPubkey,
                    keyID = body.keyID,
                    secret = secret,
                    createdAt = System.currentTimeMillis(),
                    isMine = env.senderPubkey == me,
                    isCurrent = env.senderPubkey == me,
                ),
            )
        }
        // This decrypts sealed envelopes from this sender that were stored before the key arrived.
        // Ones that already have a message are skipped.
        return dao
            .envelopesFrom(env.gardenID, env.senderPubkey, "sealed")
            .filter { !dao.hasMessage(it.messageID) }
            .mapNotNull { stored ->
                runCatching { MessageEnvelope.decode(stored.raw) }.getOrNull()
            }.mapNotNull { openSealed(it) }
    }

    /** A message opened from a sealed envelope, plus the photo bytes when
     *  it was an image. */
    class Opened(
        val message: MessageEntity,
        val jpeg: ByteArray? = null,
    )

    /** Open a sealed application message with my stored key for
     *  `(sender, keyID)`, then dispatch on the inner kind.
     *
     *  A `text` or `image` comes back as the message to store. A
     *  `pushToken` advertisement is applied to the directory and yields
     *  no message. Decrypt failure (wrong key / tampered) is a silent
     *  skip in every branch. */
    suspend fun openSealed(env: MessageEnvelope): Opened? {
        val body =
            runCatching {
                dorvavioWireJson.decodeFromString(SealedBody.serializer(), env.body)
            }.getOrNull() ?: return null
        /**
         * With no key stored for this sender and keyID, the message is skipped. ingestSenderKey
         * opens it later once the key arrives.
         */
        val key = dao.senderKey(SenderKeyEntity.id(env.gardenID, env.senderPubkey, body.keyID)) ?: return null
        val inner =
            runCatching {
                Sealing.openMessage(body, key.secret, env.gardenID, env.senderPubkey)
            }.getOrNull() ?: return null
        // Unknown inner kinds are dropped silently.
        when (inner.kind) {
            "text" ->
                return Opened(
                    MessageEntity(
                        id = env.messageID,
                        conversationId = env.gardenID,
                        senderPubkey = env.senderPubkey,
                        body = inner.body,
                        sentAtMillis = env.sentAtMillis,
                        isMine = env.senderPubkey == me,
                    ),
                )
            "image" -> {
                val img = ImageBody.parse(inner.body) ?: return null
                val jpeg = img.jpeg()
                // Only bytes that actually decode may reach the store.
                if (!PhotoEncoder.decodes(jpeg)) return null
                return Opened(
                    MessageEntity(
                        id = env.messageID,
                        conversationId = env.gardenID,
                        senderPubkey = env.senderPubkey,
                        body = img.caption ?: "",
                        sentAtMillis = env.sentAtMillis,
                        isMine = env.senderPubkey == me,
                        imageW = img.w,
                        imageH = img.h,
                    ),
                    jpeg = jpeg,
                )
            }
            "pushToken" -> {
                applyPushToken(inner.body, env)
                return null
            }
            else -> return null
        }
    }

    /** Fold a sealed `pushToken` advertisement into the member
     *  directory; only a newer advertisement replaces the stored one. */
    private suspend fun applyPushToken(
        body: String,
        env: MessageEnvelope,
    ) {
        if (env.senderPubkey == me) return // my own token is never applied
        val token =
            runCatching { dorvavioWireJson.decodeFromString(PushTokenBody.serializer(), body) }.getOrNull() ?: return
        if (token.p != "apns" && token.p != "fcm") return // unknown provider → drop
        val member = dao.membersOnce(env.gardenID).firstOrNull { it.pubkey == env.senderPubkey } ?: return
        // Drop the advertisement unless the member follows its epoch.
        val followed = member.followEpoch(token.e) ?: return
        // The advertisement must be strictly newer. An equal timestamp is dropped, so a replayed
        // advertisement changes nothing.
        if (env.sentAtMillis <= followed.pushTokenAt) return
        // An empty token clears both the token and the platform.
        val pushToken = token.t.ifEmpty { null }
        dao.upsertMember(
            followed.copy(
                pushPlatform = if (pushToken == null) null else token.p,
                pushToken = pushToken,
                pushEnv = token.env,
                pushTokenAt = env.sentAtMillis,
            ),
        )
    }

    /** Forget a garden's sender keys locally. */
    suspend fun forget(gardenID: String) {
        // After this, currentKey finds nothing, so the next send mints and distributes a fresh
        // key.
        dao.deleteSenderKeys(gardenID)
    }
}
