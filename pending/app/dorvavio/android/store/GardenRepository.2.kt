package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.GardenInvite
import kotlinx.coroutines.CompletableDeferred

class GardenRepository(
    private val transport: TransportManager,
    private val identityStore: IdentityStore,
    private val dao: DorvavioDao,
) {

    /** Refused join attempt; the message is shown to the user. */
    class JoinRefused(message: String) : Exception(message)

    /** The capability last announced to the gardens. */
    private var capability: String = ""

    /** Completed on the first [announceCapability]. */
    private val capabilityKnown = CompletableDeferred<Unit>()

    /** Joins the garden from [invite]: stores it as pending, connects, sends the
     *  JOIN with the invite's ticket and announces our capability. */
    suspend fun joinGarden(invite: GardenInvite) {
        val me = identityStore.identity
        if (!invite.isValidV2) throw JoinRefused("This invite is from an older Dorvavio. Ask for a new one.")
        val ticket = invite.ticket!!
        if (ticket.expiresAtMillis < System.currentTimeMillis()) {
            throw JoinRefused("This invite has expired. Ask for a new one.")
        }
        val existing = dao.conversation(invite.gardenID)
        if (existing?.iAmMember == true) throw JoinRefused("You're already in ${existing.name}.")
        dao.upsertConversation(
            ConversationEntity(
                id = invite.gardenID,
                name = invite.name,
                emoji = invite.emoji,
                lastActivity = System.currentTimeMillis(),
                owner = invite.owner,
                fingerprintSalt = invite.salt,
                inviter = invite.inviter!!.pubkey,
                ownership = "pending",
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
        membershipChanged(invite.gardenID)
        note("[${invite.gardenID.take(8)}] joined ${invite.name}: waiting to be let in")
    }

    // MARK: CAPABILITY

    /** Records [value] and, when it changed, sends it to every garden with an open session. */
    suspend fun announceCapability(value: String) {
        capabilityKnown.complete(Unit)
        if (value == capability) return
        capability = value
        note("capability: $value")
        val me = identityStore.identity
        for (c in dao.conversationsOnce()) {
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
        if (isLinkedDevice()) return
        identityStore.setDisplayName(name)
        identityStore.setAvatarEmoji(emoji)
        val me = identityStore.identity
        for (c in dao.conversationsOnce()) {
            send(c.id, Envelopes.profile(identityStore.myCard(), c.id, me))
            // Gardens we own are refreshed as well.
            if (c.isOwned) refresh(c.id)
        }
    }
}
