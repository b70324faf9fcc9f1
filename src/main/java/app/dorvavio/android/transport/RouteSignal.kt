package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope

/**
 * Hands a signal message received from [from] to the session's router.
 */
internal class RouteSignal(
    private val session: GardenSession,
    private val from: String,
    private val message: SignalMessage,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Passes the sender captured at construction, not one taken from the message.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        session.route(from, message)
    }
}
