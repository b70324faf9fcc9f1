package app.dorvavio.android.store

import android.util.Log
import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.serialization.builtins.ListSerializer

// Membership handling: reacting to membership changes, replaying held envelopes, and
// approving or declining join requests.
class GardenRepository(
    private val identityStore: IdentityStore,
    private var capability: String,
    private val dao: DorvavioDao,
) {
    /** True while restoring; membership changes then skip connecting. */
    var restoring: Boolean = false

    /**
     * Refresh the membership snapshot, touch the conversation and log it. On a change, connect
     * (unless restoring) and replay the held envelopes of newly added members.
     */
    private suspend fun membershipChanged(gardenID: String) {
        val out = refresh(gardenID)
        dao.touchConversation(gardenID, System.currentTimeMillis())
        val convo = dao.conversation(gardenID) ?: return
        Log.d("dorvavio-transport", "test-membership ${convo.membership} members=${dao.membersOnce(gardenID).size} pending=${pending(convo).size} [${gardenID.take(8)}]")
        if (!out.changed) return
        if (!restoring) connect(gardenID)
        if (out.added.isEmpty()) return
        replay(gardenID, out.added)
    }

    /**
     * Bring the given senders' held envelopes into derived state; rows that fail to decode
     * are skipped.
     */
    private suspend fun replay(gardenID: String, pubkeys: List<String>) {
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
        if (isLinkedDevice()) return // a linked device never admits
        val current = dao.membersOnce(gardenID)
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
        dao.setDeclined(gardenID, (convo.declined + request.joinID).joinToString(","))
        dao.setMembership(gardenID, convo.membership, dorvavioWireJson.encodeToString(ListSerializer(JoinRequest.serializer()), pending(convo).filterNot { it.joinID == request.joinID }))
    }

}
