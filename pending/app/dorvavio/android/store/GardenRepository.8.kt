package app.dorvavio.android.store

import android.content.Context
import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.CapabilityAnnounce
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.dorvavioWireJson

// This part of GardenRepository persists an incoming garden envelope: it checks the
// sender, routes the envelope by its kind, and stores the resulting members, keys,
// capabilities or messages.
// Members used here but declared in other parts of the class:
//   fun note(line: String)
//   suspend fun membershipChanged(gardenID: String)
//   suspend fun connect(gardenID: String)
//   suspend fun insertReceived(opened: GardenCrypto.Opened)
//   suspend fun replacedBy(envelope: MessageEnvelope): Boolean
//   fun decodeCard(envelope: MessageEnvelope): ContactCard?
class GardenRepository(
    context: Context,
    signalRelays: List<String> = SignalEndpoints.DEFAULT_RELAYS,
) {
    private val identityStore = IdentityStore(context.applicationContext)
    private val transport = TransportManager(context.applicationContext, identityStore, signalRelays)
    lateinit var capability: String
        private set
    private val dao = DorvavioDb.get(context.applicationContext).dao()
    private val crypto = GardenCrypto(identityStore, dao)
    private var restoring = false

    /** Store one envelope received for a garden. */
    suspend fun persist(envelope: MessageEnvelope) {
        if (replacedBy(envelope)) return
        val convo = dao.conversation(envelope.gardenID) ?: return
        if (convo.isOwned() && envelope.kind in Membership.KINDS) {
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
                if (!isMe && member == null) return
                val opened = crypto.ingestSenderKey(envelope)
                if (allowed) {
                    opened.forEach { insertReceived(it) }
                }
            }
            PayloadKind.join, PayloadKind.profile -> {
                val card = decodeCard(envelope) ?: return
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
                if (existing == null) {
                    dao.setPushTokenSent(convo.id, null)
                }
                if (existing == null || existing.kx != card.kx) {
                    dao.setNeedsKeyRotation(convo.id, true)
                }
                if (restoring) return
                connect(convo.id)
            }
            PayloadKind.leave -> {
                val card = decodeCard(envelope) ?: return
                dao.deleteMember(convo.id, card.pubkey)
                dao.setNeedsKeyRotation(convo.id, true)
                transport.session(convo.id)?.memberLeft(card.pubkey)
            }
            PayloadKind.capability -> {
                val ann = runCatching {
                    dorvavioWireJson.decodeFromString(CapabilityAnnounce.serializer(), envelope.body)
                }.getOrNull() ?: return
                dao.setCapability(convo.id, envelope.senderPubkey, ann.capability, envelope.sentAtMillis)
            }
            PayloadKind.aiRequest, PayloadKind.aiResponse, PayloadKind.aiAck,
            PayloadKind.homeAsk, PayloadKind.homeAnswer, PayloadKind.linkBundle -> Unit
            PayloadKind.admit, PayloadKind.remove, PayloadKind.unlink -> Unit
            PayloadKind.unknown -> Unit
        }
    }
}
