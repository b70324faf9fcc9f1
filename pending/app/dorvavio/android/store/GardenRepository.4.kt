package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.serialization.builtins.ListSerializer

/**
 * Owns all garden state.
 */
class GardenRepository(
    private val dao: DorvavioDao,
    private val identityStore: IdentityStore,
    /** The linked person for this install, or null when unlinked / fresh. */
    private var linkedPerson: () -> String? = { null },
    /** Fires once when THIS device is unlinked by its person. */
    private var onUnlinked: () -> Unit = {},
) {
    private var unlinkSeen = false

    /**
     * Recompute membership from this garden's membership events and apply it to
     * local state — adding/removing members (blocks carry), rotating keys if the
     * member set or any key changed, posting pending join requests, and
     * flipping the conversation's membership.
     */
    private suspend fun refresh(gardenID: String): Outcome {
        val convo = dao.conversation(gardenID) ?: return Outcome()
        val owner = convo.ownerPubkey ?: return Outcome()
        val events = membershipEvents(gardenID)
        val state = Membership.compute(owner, events)
        val me = identityStore.identity.publicKeyHex
        // An `unlink` of this device by its own person ends the refresh here;
        // the unlinked callback runs only once.
        val linked = linkedPerson()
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
                        blocked = blocked,
                        kx = card?.kx,
                        deviceEpoch = card?.deviceEpoch ?: 0,
                        person = shown.person, deviceName = shown.deviceName,
                    ),
                )
                rotate = true; added += pub
            } else if (card != null) {
                // Skip the member when followEpoch gives no entry back.
                val follow = existing.followEpoch(card.deviceEpoch) ?: continue
                if (existing.kx != card.kx) rotate = true
                val updated = follow.copy(
                    displayName = shown.displayName, emoji = shown.emoji,
                    kx = card.kx, person = shown.person, deviceName = shown.deviceName,
                )
                if (updated != existing) dao.upsertMember(updated)
            }
        }

        if (rotate) dao.setNeedsKeyRotation(gardenID, true)
        if (added.isNotEmpty()) dao.setPushTokenSent(gardenID, null)

        // Join requests live on the local conversation. Only a member that is
        // not a linked device keeps them; otherwise the stored set is cleared.
        val pending = if (meStatus == "member" && linked == null) {
            state.pending.filter { it.joinID !in convo.declined && it.card.pubkey != me }.map {
                JoinRequest(it.joinID, it.card.pubkey, it.card.displayName, it.card.emoji, it.inviter, it.sentAtMillis)
            }
        } else emptyList()
        dao.setMembership(gardenID, meStatus, dorvavioWireJson.encodeToString(ListSerializer(JoinRequest.serializer()), pending))

        return Outcome(added, removed, meStatus != convo.membership)
    }

}
