package app.dorvavio.protocol

/**
 * An envelope's kind; the entry name is the `kind` string on the wire and in the database.
 * Private kinds go to one peer only: delivered, never stored, never relayed.
 */
enum class PayloadKind(val isPrivate: Boolean = false) {
    text,
    sealed,
    senderKey,
    join,
    profile,
    leave,
    capability,
    aiRequest(true),
    aiResponse(true),
    aiAck(true),
    homeAsk(true),
    homeAnswer(true),
    linkBundle(true),
    admit,
    remove,
    unlink,

    /** A kind from a newer client: kept and relayed as it came. */
    unknown,
    ;

    companion object {
        fun fromWire(raw: String): PayloadKind = entries.firstOrNull { it.name == raw && it != unknown } ?: unknown
    }
}
