package app.dorvavio.protocol

/**
 * Membership of an owned garden, computed from its signed membership envelopes: the owner is
 * always in, a joiner with a valid ticket waits until the owner admits it, a linked device whose
 * person is in comes in with its person's certificate, the owner removes, a person unlinks its devices.
 */
object Membership {
    val KINDS: Set<PayloadKind> =
        setOf(PayloadKind.join, PayloadKind.profile, PayloadKind.leave, PayloadKind.admit, PayloadKind.remove, PayloadKind.unlink)

    /** One membership envelope, read: [subject] is the admitted, removed or unlinked key; [card] a join/profile/leave card. */
    data class Event(
        val kind: PayloadKind,
        val sender: String,
        val subject: String?,
        val sentAtMillis: Long,
        val messageID: String,
        val gardenID: String,
        val card: ContactCard? = null,
        /** An admit's join. */
        val joinID: String? = null,
    )

    /** A join request waiting for the owner: the join envelope's id, the card and who issued its ticket. */
    data class Pending(val joinID: String, val card: ContactCard, val inviter: String, val sentAtMillis: Long)

    /** The members (with their latest card, when one is known), linked devices (device → person) and waiting joins. */
    data class State(
        val members: Map<String, ContactCard?>,
        val linked: Map<String, String>,
        val pending: List<Pending>,
    ) {
        fun isMember(pubkey: String): Boolean = pubkey in members
    }

    /** [env] as a membership event, or null when it is another kind, unsigned, or its body is unreadable. */
    fun event(env: MessageEnvelope): Event? {
        if (env.kind !in KINDS || !env.isVerified) return null
        return runCatching {
            when (env.kind) {
                PayloadKind.join, PayloadKind.profile, PayloadKind.leave -> {
                    val card = dorvavioWireJson.decodeFromString(ContactCard.serializer(), env.body)
                    if (card.pubkey != env.senderPubkey) return null
                    Event(env.kind, env.senderPubkey, null, env.sentAtMillis, env.messageID, env.gardenID, card = card)
                }
                PayloadKind.admit -> {
                    val a = dorvavioWireJson.decodeFromString(AdmitBody.serializer(), env.body)
                    Event(env.kind, env.senderPubkey, a.pubkey, env.sentAtMillis, env.messageID, env.gardenID, joinID = a.joinID)
                }
                PayloadKind.remove -> {
                    val r = dorvavioWireJson.decodeFromString(RemoveBody.serializer(), env.body)
                    Event(env.kind, env.senderPubkey, r.pubkey, env.sentAtMillis, env.messageID, env.gardenID)
                }
                else -> {
                    val u = dorvavioWireJson.decodeFromString(UnlinkBody.serializer(), env.body)
                    Event(env.kind, env.senderPubkey, u.device, env.sentAtMillis, env.messageID, env.gardenID)
                }
            }
        }.getOrNull()
    }

    /** The membership of [owner]'s garden after [events], taken in time order. */
    fun compute(owner: String, events: List<Event>): State {
        val cards = mutableMapOf<String, ContactCard>()
        val members = linkedMapOf<String, ContactCard?>(owner to null)
        val linked = linkedMapOf<String, String>()
        val pending = linkedMapOf<String, Pending>()

        fun drop(pubkey: String) {
            members.remove(pubkey); pending.remove(pubkey); linked.remove(pubkey)
            for (device in linked.filterValues { it == pubkey }.keys) {
                members.remove(device); linked.remove(device)
            }
        }

        for (e in events.sortedWith(compareBy({ it.sentAtMillis }, { it.messageID }))) {
            when (e.kind) {
                PayloadKind.join -> {
                    val card = e.card ?: continue
                    cards[e.sender] = card
                    if (e.sender in members) { members[e.sender] = card; continue }
                    val cert = card.device
                    val ticket = card.ticket
                    if (cert != null && cert.person in members && cert.person !in linked && cert.vouchesFor(card)) {
                        members[e.sender] = card; linked[e.sender] = cert.person; pending.remove(e.sender)
                    } else if (ticket != null && ticket.gardenID == e.gardenID && ticket.issuer in members &&
                        e.sentAtMillis <= ticket.expiresAtMillis && ticket.verify()
                    ) {
                        pending[e.sender] = Pending(e.messageID, card, ticket.issuer, e.sentAtMillis)
                    }
                }
                PayloadKind.profile -> {
                    val card = e.card ?: continue
                    cards[e.sender] = card
                    if (e.sender in members) members[e.sender] = card
                    pending[e.sender]?.let { pending[e.sender] = it.copy(card = card) }
                }
                PayloadKind.leave -> if (e.sender != owner) drop(e.sender)
                PayloadKind.admit -> {
                    val subject = e.subject ?: continue
                    if (e.sender == owner && subject !in members) {
                        members[subject] = cards[subject]; pending.remove(subject)
                    }
                }
                PayloadKind.remove -> {
                    val subject = e.subject ?: continue
                    if (e.sender == owner && subject != owner) drop(subject)
                }
                PayloadKind.unlink -> {
                    val device = e.subject ?: continue
                    val person = linked[device]
                    if (person != null && (e.sender == person || e.sender == owner)) {
                        members.remove(device); linked.remove(device)
                    }
                }
                else -> Unit
            }
        }
        return State(members, linked, pending.values.toList())
    }

    /**
     * The members, besides [removedPubkey] and its devices, who would drop out of the garden with
     * it if [issuer] removed it at [removedAtMillis], each with the join to re-admit it on.
     */
    fun dropouts(issuer: String, events: List<Event>, removedPubkey: String, removedAtMillis: Long): List<Pair<String, String>> {
        val before = compute(issuer, events)
        val removal = Event(PayloadKind.remove, issuer, removedPubkey, removedAtMillis, "", "")
        val after = compute(issuer, events + removal)
        val gone = setOf(removedPubkey) + before.linked.filterValues { it == removedPubkey }.keys
        return before.members.keys
            .filter { it !in after.members && it !in gone }
            .mapNotNull { p ->
                events.filter { it.kind == PayloadKind.join && it.sender == p }.maxByOrNull { it.sentAtMillis }
                    ?.let { p to it.messageID }
            }
    }
}
