package app.dorvavio.android.store

import app.dorvavio.protocol.MessageEnvelope

/** Default onPrivate hook: ignores the message. */
internal class IgnorePrivate : suspend (String, MessageEnvelope) -> Unit {
    /**
     * Empty body: private messages are dropped unless another hook is supplied.
     */
    override suspend fun invoke(gardenID: String, envelope: MessageEnvelope) {
    }
}
