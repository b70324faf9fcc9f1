package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope

/** Hands an incoming signaling socket message to the client. */
internal class HandleSignal(
    private val client: SignalingClient,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs the client's handler on the text captured at construction.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        client.handle(text)
    }
}
