/*
 * Streams the client's diagnostics into the link's log.
 */
package app.dorvavio.android.transport

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards WebRTC diagnostics into [PeerLink]'s log.
 */
internal class DiagnosticsPump(
    private val client: WebRtcClient,
    private val link: PeerLink,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until diagnostics completes instead of launching a coroutine, and leaves scope
     * unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        client.diagnostics.collect { value ->
            link.log(value)
        }
    }
}
