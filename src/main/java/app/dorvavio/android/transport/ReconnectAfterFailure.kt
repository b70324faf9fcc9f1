package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope

/** Runs when the signaling socket fails: logs the cause and schedules a reconnect. */
internal class ReconnectAfterFailure(
    private val client: SignalingClient,
    private val t: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Falls back to the class name when the throwable carries no message.
        val cause = t.message ?: t.javaClass.simpleName
        client.emitLog("socket error: $cause")
        client.scheduleReconnect()
    }
}
