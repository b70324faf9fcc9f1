package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits [wait] seconds, then reopens the socket unless it was closed on purpose. */
internal class DelayedReconnect(
    private val wait: Long,
    private val client: SignalingClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // wait is in seconds, so a wait of 3 delays 3000 ms.
        delay(wait * 1000)
        // The flag is cleared even when no socket is reopened.
        client.isReconnecting = false
        if (!client.intentionalClose) client.openSocket()
    }
}
