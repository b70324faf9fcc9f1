/*
 * Each factory turns one payload kind into a MessageEnvelope for a garden: text goes in as it is,
 * and every other kind is a typed body encoded to JSON by the shared wire Json. The kind, body,
 * garden id and identity then go to MessageEnvelope.make.
 */
package app.dorvavio.protocol

/** The signed envelopes this side sends, one factory per kind. */
object Envelopes {
    /**
     * The text itself is the body, with no JSON around it, unlike every other factory here.
     */
    fun text(text: String, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.text, text, gardenID, identity)

    fun capability(capability: String, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.capability, json(CapabilityAnnounce.serializer(), CapabilityAnnounce(capability)), gardenID, identity)

    /**
     * Profile, join and leave all carry a ContactCard and differ only in kind; Membership.event
     * drops a card whose pubkey is not the sender's, so the card should be the identity's own.
     */
    fun profile(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.profile, json(ContactCard.serializer(), card), gardenID, identity)

    fun join(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.join, json(ContactCard.serializer(), card), gardenID, identity)

    fun leave(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.leave, json(ContactCard.serializer(), card), gardenID, identity)

    /** The owner admits [recipientPubkey] on its join [recipientPk] into garden [testId]. */
    fun admit(recipientPubkey: String, recipientPk: String, testId: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.admit, json(AdmitBody.serializer(), AdmitBody(recipientPubkey, recipientPk)), testId, identity)

    /**
     * Membership.compute acts on this only when the owner sends it, and never for the owner's own
     * key.
     */
    fun remove(pubkey: String, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.remove, json(RemoveBody.serializer(), RemoveBody(pubkey)), gardenID, identity)

    /**
     * Membership.compute honours this only from the device's linked person or the garden owner.
     */
    fun unlink(device: String, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.unlink, json(UnlinkBody.serializer(), UnlinkBody(device)), gardenID, identity)

    fun aiAck(ack: AIAck, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.aiAck, json(AIAck.serializer(), ack), gardenID, identity)

    fun homeAnswer(answer: HomeAnswer, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.homeAnswer, json(HomeAnswer.serializer(), answer), gardenID, identity)

    /**
     * Bodies are encoded with dorvavioWireJson, the same instance Membership.event decodes them
     * with.
     */
    private fun <T> json(serializer: kotlinx.serialization.KSerializer<T>, value: T): String =
        dorvavioWireJson.encodeToString(serializer, value)
}
