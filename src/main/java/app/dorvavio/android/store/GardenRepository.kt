package app.dorvavio.android.store

import android.util.Log
import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.EnvelopeStore
import app.dorvavio.android.transport.GardenSession
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.CapabilityAnnounce
import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.GardenInvite
import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.InviteTicket
import app.dorvavio.protocol.LinkBundle
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.OwnedGarden
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.SenderKeyBody
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Keeps the gardens and talks to them over the transport.
 * Owns all garden state: the app's stored gardens together with their transports and drain loops.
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
    /**
     * Keyed like drains; both are started and cancelled together.
     */
    private val privateDrains = mutableMapOf<String, Job>()
    private val crypto = GardenCrypto(
        dao,
        identityStore.identity,
        identityStore.kx,
        identityStore.previousKx,
    )
    /** True while restoring; membership changes then skip connecting. */
    private var restoring: Boolean = false
    /** Called for each sealed envelope sent, with its garden; set by the app. */
    private var onSealedSent: (MessageEnvelope, String) -> Unit =
        { _, _ -> }

    /** Called for each received text message. */
    private var onTextReceived: suspend (MessageEntity) -> Unit = IgnoreText()

    /** Run by [deleteEverything] before the database is cleared. */
    var beforeErase: (suspend () -> Unit)? = null

    /** Called with a garden id and a private envelope. */
    internal var onPrivate: suspend (String, MessageEnvelope) -> Unit = IgnorePrivate()

    /** Enable/disable the remote links feature. */
    var linksEnabled: Boolean = true

    /** Callback when this device was replaced by another. */
    var onReplaced: () -> Unit = {}

    /** Person public key of the main phone when this is a linked device.
     * null means this device is main. */
    var linkedPerson: () -> String? = { null }

    /** Callback when the main shows this linked device it has removed. */
    var onUnlinked: () -> Unit = {}
    /**
     * One flag for the whole repository, not per garden, so the unlinked callback runs at most
     * once even when several gardens carry the unlink.
     */
    private var unlinkSeen = false

    /** Capability announced to the gardens; "none" until known. */
    var capability: String = "none"
        /**
         * Only announceCapability changes it.
         */
        private set
    /** Completed on the first [announceCapability]. */
    private val capabilityKnown = CompletableDeferred<Unit>()

    /** Sets the hook called with the last sealed envelope of each local send and its garden. */
    fun setOnSealedSent(f: (MessageEnvelope, String) -> Unit) {
        onSealedSent = f
    }

    /** Sets the hook called for each received text message from others. */
    fun setOnTextReceived(f: suspend (MessageEntity) -> Unit) {
        onTextReceived = f
    }

    /** Sets the hook called with a garden id and each private envelope addressed to me. */
    fun setOnPrivate(f: suspend (String, MessageEnvelope) -> Unit) {
        onPrivate = f
    }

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
        // On timeout the loop goes on, and the capability sent below is whatever is set then,
        // "none" if nothing was announced.
        withTimeoutOrNull(5_000) { capabilityKnown.await() } // wait briefly for the capability before the first sends
        val me = identityStore.identity
        for (convo in dao.conversationsOnce()) {
            // Refreshing before connect matters because connect reads the stored member list that
            // refresh rewrites.
            if (convo.isOwned) refresh(convo.id)
            connect(convo.id)
            // Must follow connect: ensureDrain returns without starting anything while the garden
            // has no session.
            ensureDrain(convo.id)
            send(convo.id, Envelopes.capability(capability, convo.id, me))
            announceKXOnce(convo.id) // own profile, each garden once
        }
    }

    /** Sends the own profile to a garden once. */
    private fun announceKXOnce(gardenID: String) {
        // Once marked, this never sends again for the garden; later profile changes go through
        // updateProfile.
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
        // The salt is stored with the garden so the id can be checked again with
        // OwnedGarden.verify.
        val id = OwnedGarden.id(me.publicKeyHex, salt)
        dao.upsertConversation(
            ConversationEntity(
                id = id,
                name = name,
                emoji = emoji,
                lastActivityAt = System.currentTimeMillis(),
                ownerPubkey = me.publicKeyHex,
                salt = salt,
            ),
        )
        connect(id)
        ensureDrain(id)
        // The join goes through sendStored and is kept in the envelope store; the capability is
        // only sent.
        sendStored(id, Envelopes.join(identityStore.myCard(), id, me))
        send(id, Envelopes.capability(capability, id, me))
        refresh(id)
        return id
    }

    /** Refused join attempt; the message is shown to the user. */
    class JoinRefused(message: String) : Exception(message)

    /** Joins the garden from [invite]: stores it as pending, connects, sends the
     *  JOIN with the invite's ticket and announces our capability. */
    suspend fun joinGarden(invite: GardenInvite) {
        val me = identityStore.identity
        /**
         * The checks run before anything is stored, so a refused invite leaves no trace.
         */
        if (!invite.isValidV2) throw JoinRefused("This invite is from an older Dorvavio. Ask for a new one.")
        val ticket = invite.ticket!!
        /**
         * Strictly earlier than now: a ticket expiring this very millisecond is still accepted.
         */
        if (ticket.expiresAtMillis < System.currentTimeMillis()) {
            throw JoinRefused("This invite has expired. Ask for a new one.")
        }
        val existing = dao.conversation(invite.gardenID)
        /**
         * Only current membership refuses; a pending or removed garden is overwritten by the
         * invite.
         */
        if (existing?.iAmMember == true) throw JoinRefused("You're already in ${existing.name}.")
        dao.upsertConversation(
            ConversationEntity(
                id = invite.gardenID,
                name = invite.name,
                emoji = invite.emoji,
                lastActivityAt = System.currentTimeMillis(),
                ownerPubkey = invite.owner,
                salt = invite.salt,
                inviterPubkey = invite.inviter!!.pubkey,
                membership = "pending",
            )
        )
        // Start over with an empty member list.
        dao.deleteMembers(invite.gardenID)
        connect(invite.gardenID)
        ensureDrain(invite.gardenID)
        sendStored(
            invite.gardenID,
            Envelopes.join(identityStore.myCard().copy(ticket = invite.ticket), invite.gardenID, me),
        )
        send(invite.gardenID, Envelopes.capability(capability, invite.gardenID, me))
        /**
         * Updates the stored status and connects again if it changed.
         */
        membershipChanged(invite.gardenID)
        note("[${invite.gardenID.take(8)}] joined ${invite.name}: waiting to be let in")
    }

    // MARK: CAPABILITY

    /** Records [value] and, when it changed, sends it to every garden with an open session. */
    suspend fun announceCapability(value: String) {
        // Completed before the equality check so the wait in connectAll ends even when the first
        // value equals the current one. Later calls to complete do nothing.
        capabilityKnown.complete(Unit)
        if (value == capability) return
        capability = value
        note("capability: $value")
        val me = identityStore.identity
        for (c in dao.conversationsOnce()) {
            // Gardens without a session are skipped; connectAll sends them the current value
            // later.
            if (transport.session(c.id) == null) continue
            send(c.id, Envelopes.capability(value, c.id, me))
        }
    }

    // MARK: BLOCKING

    /** Stores the blocked state of [pubkey] locally. */
    suspend fun setBlocked(pubkey: String, blocked: Boolean) {
        dao.setBlocked(pubkey, blocked)
        note(if (blocked) "blocked ${pubkey.take(8)}" else "unblocked ${pubkey.take(8)}")
    }

    /** Saves the new name and emoji and sends the profile to every garden.
     *  Does nothing on a linked device. */
    suspend fun updateProfile(name: String, emoji: String) {
        // A linked device takes its name and emoji from its person's entry in refresh.
        if (isLinkedDevice) return
        identityStore.displayName = name
        identityStore.avatarEmoji = emoji
        val me = identityStore.identity
        for (c in dao.conversationsOnce()) {
            send(c.id, Envelopes.profile(identityStore.myCard(), c.id, me))
            // Gardens we own are refreshed as well.
            if (c.isOwned) refresh(c.id)
        }
    }

    /**
     * Erase this identity on this device. Best-effort sends a signed leave in each garden, waits a
     * moment, then clears the local state and resets the identity store.
     */
    suspend fun deleteEverything() {
        val me = identityStore.identity
        for (c in dao.conversationsOnce()) {
            // Each send is wrapped on its own, so a failing garden doesn't keep the others from
            // getting their leave.
            runCatching {
                transport.send(Envelopes.leave(identityStore.myCard(), c.id, me), c.id)
            }
        }
        // Give the leave messages a moment to go out before the local state is cleared.
        delay(1_500)
        // A failing hook doesn't stop the erase.
        runCatching { beforeErase?.invoke() }
        // Transports end and drains are cancelled before the tables are cleared, so no drain
        // writes rows into the emptied database.
        transport.endAll()
        drains.values.forEach { it.cancel() }; drains.clear()
        privateDrains.values.forEach { it.cancel() }; privateDrains.clear()
        withContext(Dispatchers.IO) { db.clearAllTables() }
        // Reset last: the leave envelopes above were signed with the identity being erased.
        identityStore.reset()
    }

    /**
     * Walk away from a garden on this device. Best-effort sends a signed leave first, then drops
     * the local copy: drains, endpoint, messages, images, envelopes, keys, members, conversation.
     */
    suspend fun leaveGarden(gardenID: String) {
        val me = identityStore.identity
        runCatching {
            transport.send(Envelopes.leave(identityStore.myCard(), gardenID, me), gardenID)
        }
        // Drains stop before the rows are deleted, so no arriving envelope writes messages back
        // into the garden.
        drains.remove(gardenID)?.cancel()
        privateDrains.remove(gardenID)?.cancel()
        transport.remove(gardenID)
        dao.deleteMessages(gardenID)
        dao.deleteImages(gardenID)
        dao.deleteEnvelopes(gardenID)
        crypto.forget(gardenID)
        dao.deleteMembers(gardenID)
        dao.deleteConversation(gardenID)
    }

    // -- Invites ----------------------------------------------------------------

    /**
     * Build a shareable join invite for a garden this device owns and is a member of.
     * Returns null otherwise, and always on a linked device.
     */
    suspend fun buildInvite(gardenID: String): GardenInvite? {
        val convo = dao.conversation(gardenID) ?: return null
        if (!convo.isOwned || !convo.iAmMember || isLinkedDevice) return null
        val ticket = InviteTicket.make(convo.id, identityStore.identity)
        return GardenInvite(
            gardenID = convo.id,
            name = convo.name,
            emoji = convo.emoji,
            owner = convo.ownerPubkey,
            salt = convo.salt,
            inviter = identityStore.myCard(),
            ticket = ticket,
        )
    }

    // -- Helpers ----------------------------------------------------------------

    fun pending(convo: ConversationEntity): List<JoinRequest> {
        // No JSON, or JSON that doesn't decode, both give an empty list.
        val raw = convo.pendingJson ?: return emptyList()
        return runCatching {
            dorvavioWireJson.decodeFromString(ListSerializer(JoinRequest.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private suspend fun membershipEvents(gardenID: String): List<Membership.Event> {
        // Rows that don't decode, or aren't membership events, are dropped.
        val kinds = Membership.KINDS.map { it.name }
        return dao.envelopesOfKinds(gardenID, kinds)
            .mapNotNull { runCatching { MessageEnvelope.decode(it.raw) }.getOrNull() }
            .mapNotNull { Membership.event(it) }
    }

    /**
     * Recompute membership from this garden's membership events and apply it to
     * local state — adding/removing members (blocks carry), rotating keys if the
     * member set or any key changed, posting pending join requests, and
     * flipping the conversation's membership.
     */
    private suspend fun refresh(gardenID: String): Outcome {
        // With no conversation or no owner the empty Outcome reports no change.
        val convo = dao.conversation(gardenID) ?: return Outcome()
        val owner = convo.ownerPubkey ?: return Outcome()
        val events = membershipEvents(gardenID)
        val state = Membership.compute(owner, events)
        val me = identityStore.identity.publicKeyHex
        // An `unlink` of this device by its own person ends the refresh here;
        // the unlinked callback runs only once.
        val linked = linkedPerson()
        // The unlink check runs before members, status or pending requests are touched, so an
        // unlinked device keeps its stored state unchanged and gets an empty Outcome, which
        // reports no change.
        if (linked != null &&
            events.any {
                it.kind == PayloadKind.unlink && it.sender == linked && it.subject == me
            }) {
            if (!unlinkSeen) {
                unlinkSeen = true
                note("test-unlinked: this device was unlinked [${gardenID.take(8)}]")
                onUnlinked()
            }
            return Outcome()
        }
        // Adopt the person's own entry in the group as the source of the
        // local profile's display name and emoji.
        linked?.let { person ->
            state.members[person]?.let { myEntry ->
                if (myEntry.displayName.isNotBlank() && identityStore.displayName != myEntry.displayName) {
                    identityStore.displayName = myEntry.displayName
                }
                if (myEntry.emoji.isNotBlank() && identityStore.avatarEmoji != myEntry.emoji) {
                    identityStore.avatarEmoji = myEntry.emoji
                }
            }
        }
        val myCard = identityStore.myCard()
        // When I was last removed by the owner, and when I last joined — newest wins.
        val lastRemove = events
            .filter { it.kind == PayloadKind.remove && it.sender == owner && it.subject == me }
            .maxOfOrNull { it.sentAtMillis }
        val lastJoin = events.filter { it.kind == PayloadKind.join && it.sender == me }
            .maxOfOrNull { it.sentAtMillis }
        val meStatus = when {
            state.isMember(me) -> "member"
            // Newest wins with a strict comparison: a remove at 200 after a join at 150 gives
            // "removed", a later join at 250 gives "pending", and a remove and join at the same
            // millisecond give "pending". A remove with no join of mine gives "removed".
            lastRemove != null && lastRemove > (lastJoin ?: Long.MIN_VALUE) -> "removed"
            else -> "pending"
        }
        // The shown members follow from the member set. Unless I am a member,
        // nobody is shown.
        val viewMembers = if (meStatus == "member") state.members.filterKeys { it != me } else emptyMap<String, ContactCard>()

        var rotate = false
        val added = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val current = dao.membersOnce(gardenID)
        // Remove members no longer in the set.
        for (m in current) if (m.pubkey !in viewMembers) {
            removed += m.pubkey; dao.deleteMember(gardenID, m.pubkey); rotate = true
        }
        for ((pub, card) in viewMembers) {
            val existing = current.find { it.pubkey == pub }
            val shown = LinkedMembers.shown(pub, card, state, me, myCard)
            if (existing == null) {
                // A block carries across groups: a new member comes in blocked
                // when it, or its person, is blocked anywhere.
                val blocked = dao.isBlockedAnywhere(pub) ||
                    (shown.person?.let { dao.isBlockedAnywhere(it) } ?: false)
                dao.upsertMember(
                    MemberEntity(
                        gardenID, pub, shown.displayName, shown.emoji,
                        isBlocked = blocked,
                        kx = card?.kx,
                        deviceEpoch = card?.deviceEpoch ?: 0,
                        person = shown.person, deviceName = shown.deviceName,
                    ),
                )
                rotate = true; added += pub
            } else if (card != null) {
                // Skip the member when followEpoch gives no entry back.
                val follow = existing.followEpoch(card.deviceEpoch) ?: continue
                // A changed key forces a key rotation even when nothing else changed.
                if (existing.kx != card.kx) rotate = true
                val updated = follow.copy(
                    displayName = shown.displayName, emoji = shown.emoji,
                    kx = card.kx, person = shown.person, deviceName = shown.deviceName,
                )
                // Written only when the copy differs from the stored row, which avoids rewriting
                // unchanged members.
                if (updated != existing) dao.upsertMember(updated)
            }
        }

        if (rotate) dao.setNeedsKeyRotation(gardenID, true)
        // Clearing the sent mark on any addition causes the push token to be sent again.
        if (added.isNotEmpty()) dao.setPushTokenSent(gardenID, null)

        // Join requests live on the local conversation. Only a member that is
        // not a linked device keeps them; otherwise the stored set is cleared.
        val pending = if (meStatus == "member" && linked == null) {
            // Declined requests and my own join are never listed.
            state.pending.filter { it.joinID !in convo.declined && it.card.pubkey != me }.map {
                JoinRequest(it.joinID, it.card.pubkey, it.card.displayName, it.card.emoji, it.inviter, it.sentAtMillis)
            }
        } else emptyList()
        // Always written, even as an empty list, so the pending set stored before is replaced each
        // time.
        dao.setMembership(gardenID, meStatus, dorvavioWireJson.encodeToString(ListSerializer(JoinRequest.serializer()), pending))

        // Compared with the status read at the start, before setMembership above changed it.
        return Outcome(added, removed, meStatus != convo.membership)
    }

    // Membership handling: reacting to membership changes, replaying held envelopes, and
    // approving or declining join requests.

    /**
     * Refresh the membership snapshot, touch the conversation and log it. On a change, connect
     * (unless restoring) and replay the held envelopes of newly added members.
     */
    private suspend fun membershipChanged(gardenID: String) {
        val outcome = refresh(gardenID)
        dao.touchConversation(gardenID, System.currentTimeMillis())
        val convo = dao.conversation(gardenID) ?: return
        Log.d("dorvavio-transport", "test-membership ${convo.membership} members=${dao.membersOnce(gardenID).size} pending=${pending(convo).size} [${gardenID.take(8)}]")
        // Nothing is connected or replayed unless members were added or removed or my status
        // flipped.
        if (!outcome.changed) return
        if (!restoring) connect(gardenID)
        if (outcome.added.isEmpty()) return
        // Only newly added members' held envelopes are replayed; membership kinds are left out
        // because refresh reads them directly.
        replay(gardenID, outcome.added)
    }

    /**
     * Bring the given senders' held envelopes into derived state; rows that fail to decode
     * are skipped.
     */
    private suspend fun replay(gardenID: String, pubkeys: List<String>) {
        // Membership kinds are left out; refresh reads those straight from the stored envelopes.
        val kinds = listOf(PayloadKind.text, PayloadKind.sealed, PayloadKind.senderKey, PayloadKind.capability).map { it.name }
        val rows = dao.envelopesFromSenders(gardenID, pubkeys, kinds)
        for (row in rows) {
            val envelope = runCatching { MessageEnvelope.decode(row.raw) }.getOrNull() ?: continue
            persist(envelope)
        }
        if (rows.isNotEmpty()) {
            note("[${gardenID.take(8)}] replayed ${rows.size} held from ${pubkeys.size} new member(s)")
        }
    }

    // ---- Admission (the admit exchange) ----

    /**
     * Admit a joiner (owner): unless the garden is full, send them an admit envelope carrying
     * the garden id, then refresh the membership.
     */
    suspend fun approve(gardenID: String, request: JoinRequest) {
        if (isLinkedDevice) return // a linked device never admits
        val current = dao.membersOnce(gardenID)
        // Linked devices don't count toward the limit; the +1 is the joiner. With 22 counted
        // members 22 + 1 = 23 is refused, with 21 the request goes through.
        if (current.count { !it.isLinkedDevice } + 1 >= 23) {
            note("[${gardenID.take(8)}] full (23): not letting ${request.pubkey.take(8)} in"); return
        }
        val admit = Envelopes.admit(
            recipientPubkey = request.pubkey, recipientPk = request.joinID,
            testId = gardenID, identity = identityStore.identity,
        )
        sendStored(gardenID, admit)
        membershipChanged(gardenID)
    }

    /**
     * Decline a join request: mark it declined and drop it from pending.
     */
    suspend fun decline(gardenID: String, request: JoinRequest) {
        val convo = dao.conversation(gardenID) ?: return
        // The declined set is stored comma-joined; refresh filters these ids out on every
        // recompute.
        dao.setDeclined(gardenID, (convo.declined + request.joinID).joinToString(","))
        // The status is kept; only the pending list loses this request.
        dao.setMembership(gardenID, convo.membership, dorvavioWireJson.encodeToString(ListSerializer(JoinRequest.serializer()), pending(convo).filterNot { it.joinID == request.joinID }))
    }

    suspend fun removeMember(gardenID: String, pubkey: String) {
        val garden = dao.conversation(gardenID) ?: return
        val identity = identityStore.identity
        val owner = garden.ownerPubkey ?: return
        // Only the owner can remove, and never themselves.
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
        for ((memberPubkey, joinID) in carry) {
            sendStored(gardenID, Envelopes.admit(memberPubkey, joinID, gardenID, identity))
        }
        membershipChanged(gardenID)
    }

    private suspend fun connect(gardenID: String) {
        // With links off or in silent mode nothing connects.
        if (!linksEnabled || silent) return
        val garden = dao.conversation(gardenID) ?: return
        val members = dao.membersOnce(gardenID).map { it.pubkey }
        transport.connect(
            gardenID = gardenID,
            identity = identityStore.identity,
            memberPubkeys = members,
            isMember = garden.iAmMember,
            bootstrap = listOfNotNull(garden.inviterPubkey, garden.ownerPubkey),
        )
    }

    /** Sends a text message: seals it, stores it locally, then sends each envelope. */
    suspend fun sendText(gardenID: String, text: String) {
        // last() below throws if no envelopes come back. The stored message takes the time of the
        // last envelope.
        val (envelopes, messageID) = crypto.outgoingText(text, gardenID)
        dao.insertMessage(
            MessageEntity(
                id = messageID,
                conversationId = gardenID,
                senderPubkey = identityStore.identity.publicKeyHex,
                body = text,
                sentAtMillis = envelopes.last().sentAtMillis,
                isMine = true,
            ),
        )
        dao.touchConversation(gardenID, System.currentTimeMillis())
        // The message row is already stored, and stays even if every send fails.
        for (envelope in envelopes) send(gardenID, envelope)
        Log.d("dorvavio-transport", "test-mode ${envelopes.last().kind.name}")
        // Only the last envelope is passed on.
        onSealedSent(envelopes.last(), gardenID)
    }

    /** Sends an image with its caption: seals it, stores the image and message
     *  rows, then sends each envelope. */
    suspend fun sendImage(gardenID: String, photo: PhotoEncoder.Encoded, caption: String) {
        val (envelopes, messageID) = crypto.outgoingImage(photo, caption, gardenID)
        dao.insertImage(ImageEntity(messageID, gardenID, photo.jpeg))
        dao.insertMessage(
            MessageEntity(
                id = messageID,
                conversationId = gardenID,
                senderPubkey = identityStore.identity.publicKeyHex,
                body = caption,
                sentAtMillis = envelopes.last().sentAtMillis,
                isMine = true,
                imageW = photo.width,
                imageH = photo.height,
            ),
        )
        dao.touchConversation(gardenID, System.currentTimeMillis())
        for (envelope in envelopes) send(gardenID, envelope)
        Log.d("dorvavio-transport", "test-mode image ${envelopes.last().encoded().length}B")
        onSealedSent(envelopes.last(), gardenID)
    }

    // Garden conversations: envelope storage, push ingest and outbound sends
    // through the [TransportManager].

    suspend fun image(messageID: String): ByteArray? = dao.image(messageID)

    /**
     * Ingests an envelope delivered by push. A live session for the garden takes
     * the raw envelope over; otherwise a verified, non-private envelope for a known
     * conversation is stored and, if it was new, persisted.
     */
    suspend fun ingestPushed(raw: String) {
        val envelope = runCatching { MessageEnvelope.decode(raw) }.getOrNull() ?: return
        // A live session gets the raw envelope whatever its kind or verification; the checks below
        // only apply when there is no session.
        transport.session(envelope.gardenID)?.let {
            it.ingestFromPush(raw)
            return
        }
        if (!envelope.isVerified || envelope.kind.isPrivate) return
        dao.conversation(envelope.gardenID) ?: return
        // Persisted only when the store reports the envelope as new, so a repeated push of the
        // same envelope isn't persisted twice.
        if (!envelopeStore.put(envelope, raw)) return
        persist(envelope)
    }

    // ---- Traffic ----

    fun ensureDrain(gardenID: String) {
        // Only drains is checked; both jobs are always started and removed together, so one check
        // covers the pair.
        if (drains[gardenID] != null) return
        // Without a session nothing is started, and a later call can still start the drains.
        val session = transport.session(gardenID) ?: return
        drains[gardenID] = scope.launch { drainLoop(session) }
        privateDrains[gardenID] = scope.launch { privateDrainLoop(session, gardenID) }
    }

    /** Persists every message arriving on the session's incoming flow. */
    private suspend fun drainLoop(session: GardenSession) {
        DrainIncoming(session, this)(scope)
    }

    /** Hands every private message of the session to the [onPrivate] hook. */
    private suspend fun privateDrainLoop(session: GardenSession, gardenID: String) {
        DrainPrivate(session, this, gardenID)(scope)
    }

    private fun send(gardenID: String, env: MessageEnvelope) {
        // Silent mode drops every send through here and through sendStored.
        if (silent) return
        runCatching { transport.send(env, gardenID) }.onFailure { note("send failed: ${it.message}") }
    }

    /**
     * Records the envelope in the envelope store, then sends it.
     * Does nothing in silent mode.
     */
    private suspend fun sendStored(gardenID: String, env: MessageEnvelope) {
        if (silent) return
        // Stored before sending, so the envelope is kept even when the send fails; send only logs
        // failures.
        val wire = env.encoded()
        envelopeStore.put(env, wire)
        send(gardenID, env)
    }

    // This part of GardenRepository persists an incoming garden envelope: it checks the
    // sender, routes the envelope by its kind, and stores the resulting members, keys,
    // capabilities or messages.

    /** Store one envelope received for a garden. */
    suspend fun persist(envelope: MessageEnvelope) {
        // Runs before anything else, so once this device learns it was replaced the envelope
        // itself is dropped.
        if (replacedBy(envelope)) return
        val convo = dao.conversation(envelope.gardenID) ?: return
        // In an owned garden every membership kind leads to a full recompute. In other gardens
        // join and profile are handled below, and admit, remove and unlink are ignored.
        if (convo.isOwned && envelope.kind in Membership.KINDS) {
            membershipChanged(convo.id)
            return
        }
        val member = dao.membersOnce(convo.id).firstOrNull { it.pubkey == envelope.senderPubkey }
        val isMe = envelope.senderPubkey == identityStore.identity.publicKeyHex
        // only this device or a known, unblocked member may add messages
        val allowed = isMe || (member != null && !member.isBlocked)
        when (envelope.kind) {
            PayloadKind.text -> {
                if (!allowed) return
                insertReceived(
                    GardenCrypto.Opened(
                        MessageEntity(
                            envelope.messageID,
                            convo.id,
                            envelope.senderPubkey,
                            envelope.body,
                            envelope.sentAtMillis,
                            isMe,
                        )
                    )
                )
            }
            PayloadKind.sealed -> {
                if (!allowed) return
                crypto.openSealed(envelope)?.let { insertReceived(it) }
            }
            PayloadKind.senderKey -> {
                // Sender keys from a known but blocked member are still ingested; only the
                // messages they open are kept out.
                if (!isMe && member == null) return
                val opened = crypto.ingestSenderKey(envelope)
                if (allowed) {
                    opened.forEach { insertReceived(it) }
                }
            }
            PayloadKind.join, PayloadKind.profile -> {
                val card = decodeCard(envelope) ?: return
                // Own cards are skipped; replacedBy has already dealt with a later epoch.
                if (isMe) return
                // cards from non-members sent at or after this cutoff are ignored
                if (member == null && envelope.sentAtMillis >= 1793145600000L) {
                    note("[" + convo.id.take(8) + "] legacy garden: ignored " + envelope.kind.name +
                        " from non-member " + card.pubkey.take(8))
                    return
                }
                val existing = dao.membersOnce(convo.id).firstOrNull { it.pubkey == card.pubkey }
                // an existing member whose device epoch can't be followed keeps its old entry
                val kept = existing?.let { it.followEpoch(card.deviceEpoch) ?: return }
                dao.upsertMember(
                    kept?.copy(
                        displayName = card.displayName,
                        emoji = card.emoji,
                        kx = card.kx,
                    ) ?: MemberEntity(
                        convo.id,
                        card.pubkey,
                        card.displayName,
                        card.emoji,
                        isBlocked = dao.isBlockedAnywhere(card.pubkey),
                        kx = card.kx,
                        deviceEpoch = card.deviceEpoch ?: 0L,
                    )
                )
                // A new member resets the push token mark; a new member or a changed key also
                // forces rotation.
                if (existing == null) {
                    dao.setPushTokenSent(convo.id, null)
                }
                if (existing == null || existing.kx != card.kx) {
                    dao.setNeedsKeyRotation(convo.id, true)
                }
                // Nothing connects during a restore.
                if (restoring) return
                connect(convo.id)
            }
            PayloadKind.leave -> {
                val card = decodeCard(envelope) ?: return
                // decodeCard requires the card's key to equal the sender, so a leave can only
                // remove its own sender.
                dao.deleteMember(convo.id, card.pubkey)
                dao.setNeedsKeyRotation(convo.id, true)
                transport.session(convo.id)?.memberLeft(card.pubkey)
            }
            PayloadKind.capability -> {
                val ann = runCatching {
                    dorvavioWireJson.decodeFromString(CapabilityAnnounce.serializer(), envelope.body)
                }.getOrNull() ?: return
                // The sender's capability is stored with the envelope's send time.
                dao.setCapability(convo.id, envelope.senderPubkey, ann.capability, envelope.sentAtMillis)
            }
            PayloadKind.aiRequest, PayloadKind.aiResponse, PayloadKind.aiAck,
            PayloadKind.homeAsk, PayloadKind.homeAnswer, PayloadKind.linkBundle -> Unit
            PayloadKind.admit, PayloadKind.remove, PayloadKind.unlink -> Unit
            PayloadKind.unknown -> Unit
        }
    }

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
                ImageEntity(messageID = entity.id, conversationId = entity.conversationId, jpeg = jpeg),
            )
        }
        // Images are written before the message row, whether or not that row is added.
        val rowId = dao.insertMessage(entity)
        // No row was added; the conversation isn't touched and the text listener isn't called
        // again.
        if (rowId == -1L) return
        // While restoring, the conversation takes the message's own time, so restored gardens keep
        // their old order.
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
        val myPersonKey = myPerson
        if (senderPubkey == myPub || senderPubkey == myPersonKey) return true
        // Otherwise look the sender up among the garden's members.
        val members = dao.membersOnce(gardenID)
        return LinkedMembers.isMine(senderPubkey, myPub, myPersonKey) { pk ->
            members.firstOrNull { it.pubkey == pk }?.person
        }
    }

    /** Store sender keys that aren't installed yet; keys that don't decode to 32 bytes
     *  are skipped. Returns how many were newly stored. */
    suspend fun installSenderKeys(keys: List<LinkBundle.Key>): Int {
        var added = 0
        for (key in keys) {
            // Keys that aren't hex or aren't 32 bytes are skipped without counting.
            val bytes = Hex.decode(key.key) ?: continue
            if (bytes.size != 32) continue
            val id = SenderKeyEntity.id(key.gardenID, key.sender, key.keyID)
            // An id that already exists is never overwritten.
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

    /**
     * Join a garden from a link bundle as one of our own linked devices. Returns false without
     * joining if the bundle doesn't verify or isn't meant for [person].
     */
    suspend fun joinAsLinkedDevice(garden: LinkBundle.Garden, person: String): Boolean {
        val owner = garden.owner ?: return false
        val salt = garden.salt ?: return false
        // The id must verify against owner and salt, as a created garden's id does.
        if (!OwnedGarden.verify(garden.gardenID, owner, salt)) return false // not a real garden
        val myCard = identityStore.myCard()
        // Must be for one of our own devices.
        if (myCard.device?.person != person) return false

        // Already a member of this garden: nothing to do, and no second join announcement.
        val existing = dao.conversation(garden.gardenID)
        // A pending or removed entry is overwritten and joined again.
        if (existing != null && existing.iAmMember) return true

        // Store the garden with its real owner, waiting as "pending".
        dao.upsertConversation(
            ConversationEntity(
                id = garden.gardenID,
                name = garden.name,
                emoji = garden.emoji,
                lastActivityAt = System.currentTimeMillis(),
                ownerPubkey = owner,
                salt = salt,
                inviterPubkey = person,
                membership = "pending",
            ),
        )
        val myKey = identityStore.identity

        connect(garden.gardenID)
        ensureDrain(garden.gardenID)
        // Announce within the garden.
        val join = Envelopes.join(myCard, garden.gardenID, myKey)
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
        if (isLinkedDevice) return 0 // a linked device can't unlink
        // Refusing our own key keeps the device from unlinking itself.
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
            .filter { it.person == myPerson }
            .map { it.pubkey }.toMutableSet()
        // On a linked device, count our own key as one of the devices too.
        if (isLinkedDevice) devices += meKey
        // With none of our devices in the garden there is nothing to report.
        if (devices.isEmpty()) return emptyMap()

        val firstJoin = hashMapOf<String, Long>() // deviceKey -> earliest join time
        val sent = mutableListOf<OutdatedMembers.SentKey>()
        dao.envelopesOfKinds(gardenID, listOf("join", "senderKey")).forEach { e ->
            if (e.kind == "join") {
                if (e.senderPubkey in devices) {
                    // The earliest join wins: joins at 500 and 300 give 300.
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
        // Our person and own key are added to the devices passed on.
        return OutdatedMembers.missing(sent, firstJoin, devices + myPerson + meKey)
    }

    /** Store whether this garden keeps full-size photos. */
    suspend fun setKeepFullPhotos(gardenID: String, keep: Boolean) {
        dao.setKeepFullPhotos(gardenID, keep)
    }

    // --- our own state ---

    /** If the envelope is the member's later-era self, we are the old phone and replaced. */
    private suspend fun replacedBy(envelope: MessageEnvelope): Boolean {
        // Only a join or profile signed with this device's own key counts; an epoch equal to ours
        // or lower is not a replacement.
        if (envelope.senderPubkey != identityStore.identity.publicKeyHex) return false
        if (envelope.kind != PayloadKind.join && envelope.kind != PayloadKind.profile) return false
        val card = decodeCard(envelope) ?: return false
        val era = card.deviceEpoch ?: return false
        if (era <= identityStore.deviceEpoch) return false
        note("test-replaced by a phone restored at $era")
        identityStore.replacedElsewhere = true
        // Transports are removed before onReplaced runs and drains are cancelled after it.
        for (gardenId in dao.conversationsOnce().map { it.id }) transport.remove(gardenId)
        onReplaced()
        drains.values.forEach { it.cancel() }
        drains.clear()
        privateDrains.values.forEach { it.cancel() }
        privateDrains.clear()
        return true
    }

    /**
     * Wipes everything on this device: the transports, the drain loops, the database and
     * the identity.
     */
    suspend fun eraseLocal() {
        for (gardenId in dao.conversationsOnce().map { it.id }) {
            transport.remove(gardenId)
        }
        drains.values.forEach { it.cancel() }
        drains.clear()
        privateDrains.values.forEach { it.cancel() }
        privateDrains.clear()
        withContext(Dispatchers.IO) { db.clearAllTables() }
        identityStore.reset()
    }

    // --- replaying a restored archive ---

    /**
     * Feeds archived envelopes through [persist], oldest first, logging and skipping any
     * that fail; then restores the block list and the conversation's last-activity time.
     */
    suspend fun replayRestored(gardenID: String, envelopes: List<MessageEnvelope>, blocked: List<String>) {
        // Makes persist skip connecting and keep message times; finally resets it even when a step
        // throws.
        restoring = true
        try {
            // Ties on send time are broken by message id, so the same archive always replays in
            // the same order.
            for (env in envelopes.sortedWith(compareBy({ it.sentAtMillis }, { it.messageID }))) {
                runCatching { persist(env) }
                    .onFailure { note("restore: ${env.kind.name} failed: ${it.message}") }
            }
            for (pub in blocked) dao.blockIn(gardenID, pub)
            // Left unchanged when the garden has no messages.
            dao.lastMessageAt(gardenID)?.let { dao.touchConversation(gardenID, it) }
        } finally {
            restoring = false
        }
    }

    // --- helpers ---

    private fun decodeCard(envelope: MessageEnvelope): ContactCard? {
        val card = runCatching { dorvavioWireJson.decodeFromString(ContactCard.serializer(), envelope.body) }.getOrNull()
        // A card whose key differs from the sender is dropped, so nobody can speak for another
        // key.
        if (card == null || card.pubkey != envelope.senderPubkey) {
            note("dropped ${envelope.kind.name} with mismatched card")
            return null
        }
        return card
    }

    /** A request from a newcomer to join a garden, as sent by its inviter. */
    @Serializable
    data class JoinRequest(
        val joinID: String,
        val pubkey: String,
        val displayName: String,
        val emoji: String,
        val inviter: String,
        val sentAtMillis: Long,
    )

    /** What a membership change did: the pubkeys added and removed, and whether the status flipped. */
    data class Outcome(
        val added: List<String> = emptyList(),
        val removed: List<String> = emptyList(),
        val statusChanged: Boolean = false,
    ) {
        /** True when anything changed at all. */
        val changed: Boolean
            get() = added.isNotEmpty() || removed.isNotEmpty() || statusChanged
    }
}
