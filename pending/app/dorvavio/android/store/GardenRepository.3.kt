package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.GardenInvite
import app.dorvavio.protocol.InviteTicket
import app.dorvavio.protocol.Membership
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.dorvavioWireJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

class GardenRepository(
  private val db: DorvavioDb,
  private val dao: DorvavioDao,
  private val identityStore: IdentityStore,
  private val transport: TransportManager,
  private val crypto: GardenCrypto,
  /** Run by [deleteEverything] before the database is cleared. */
  private var beforeErase: (suspend () -> Unit)? = null,
) {

  private val drains = mutableMapOf<String, Job>()
  private val privateDrains = mutableMapOf<String, Job>()
  /**
   * Erase this identity on this device. Best-effort sends a signed leave in each garden, waits a
   * moment, then clears the local state and resets the identity store.
   */
  suspend fun deleteEverything() {
    val me = identityStore.identity
    for (c in dao.conversationsOnce()) {
      runCatching {
        transport.send(Envelopes.leave(identityStore.myCard(), c.id, me), c.id)
      }
    }
    // Give the leave messages a moment to go out before the local state is cleared.
    delay(1_500)
    runCatching { beforeErase?.invoke() }
    transport.endAll()
    drains.values.forEach { it.cancel() }; drains.clear()
    privateDrains.values.forEach { it.cancel() }; privateDrains.clear()
    withContext(Dispatchers.IO) { db.clearAllTables() }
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
    val c = dao.conversation(gardenID) ?: return null
    if (!c.isOwned || !c.iAmMember || isLinkedDevice()) return null
    val ticket = InviteTicket.make(c.id, identityStore.identity)
    return GardenInvite(
      gardenID = c.id,
      name = c.name,
      emoji = c.emoji,
      owner = c.ownerPubkey,
      salt = c.salt,
      inviter = identityStore.myCard(),
      ticket = ticket,
    )
  }

  // -- Helpers ----------------------------------------------------------------

  fun pending(convo: ConversationEntity): List<JoinRequest> {
    val raw = convo.pendingJson ?: return emptyList()
    return runCatching {
      dorvavioWireJson.decodeFromString(ListSerializer(JoinRequest.serializer()), raw)
    }.getOrDefault(emptyList())
  }

  private suspend fun membershipEvents(gardenID: String): List<Membership.Event> {
    val kinds = Membership.KINDS.map { it.name }
    return dao.envelopesOfKinds(gardenID, kinds)
      .mapNotNull { runCatching { MessageEnvelope.decode(it.raw) }.getOrNull() }
      .mapNotNull { Membership.event(it) }
  }
}
