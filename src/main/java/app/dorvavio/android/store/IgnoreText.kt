package app.dorvavio.android.store

/** Default onTextReceived hook: does nothing. */
internal class IgnoreText : suspend (MessageEntity) -> Unit {
    /**
     * Empty body: received text messages trigger no further action.
     */
    override suspend fun invoke(message: MessageEntity) {
    }
}
