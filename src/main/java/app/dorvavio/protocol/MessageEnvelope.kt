package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * The signed unit on the wire: one message of one garden, signed by its sender's identity over
 * every field, the message id included (so a relay can neither alter nor rename it). A text
 * envelope's [body] is the text; every other kind's is JSON.
 */
class MessageEnvelope private constructor(
    val v: Int,
    val messageID: String,
    val gardenID: String,
    /** The kind exactly as on the wire, kept when [kind] is [PayloadKind.unknown]. */
    val kindRaw: String,
    val senderPubkey: String,
    val sentAtMillis: Long,
    val body: String,
    private val sig: String,
) {
    val kind: PayloadKind = PayloadKind.fromWire(kindRaw)

    /** Whether [senderPubkey] signed this envelope as it stands. */
    val isVerified: Boolean by lazy {
        val s = Hex.decode(sig)
        s != null && Identity.verify(s, payload(v, messageID, gardenID, kindRaw, senderPubkey, sentAtMillis, body), senderPubkey)
    }

    /** The wire JSON. */
    fun encoded(): String =
        dorvavioWireJson.encodeToString(Wire.serializer(), Wire(v, messageID, gardenID, kindRaw, senderPubkey, sentAtMillis, body, sig))

    @Serializable
    private class Wire(
        val v: Int,
        val messageID: String,
        val gardenID: String,
        val kind: String,
        val senderPubkey: String,
        val sentAtMillis: Long,
        val body: String,
        val sig: String,
    )

    companion object {
        /** A fresh envelope of [kind] with [body] in [gardenID], signed by [identity]. */
        fun make(kind: PayloadKind, body: String, gardenID: String, identity: Identity): MessageEnvelope {
            require(kind != PayloadKind.unknown) { "no envelope of an unknown kind" }
            require(SEP !in gardenID) { "bad garden id" }
            val id = Hex.encode(Sealing.randomBytes(16))
            val at = System.currentTimeMillis()
            val sig = identity.sign(payload(1, id, gardenID, kind.name, identity.publicKeyHex, at, body))
            return MessageEnvelope(1, id, gardenID, kind.name, identity.publicKeyHex, at, body, Hex.encode(sig))
        }

        /** The envelope in [raw]; throws when it is not one. A bad signature decodes, with [isVerified] false. */
        fun decode(raw: String): MessageEnvelope {
            val w = dorvavioWireJson.decodeFromString(Wire.serializer(), raw)
            require(listOf(w.messageID, w.gardenID, w.kind, w.senderPubkey).none { SEP in it }) { "bad envelope field" }
            return MessageEnvelope(w.v, w.messageID, w.gardenID, w.kind, w.senderPubkey, w.sentAtMillis, w.body, w.sig)
        }

        private fun payload(v: Int, id: String, gardenID: String, kind: String, sender: String, at: Long, body: String) =
            domain("envelope", v, id, gardenID, kind, sender, at, body)
    }
}
