package app.dorvavio.android.transport

import app.dorvavio.protocol.LinkFrames
import kotlinx.coroutines.CoroutineScope

/**
 * Fan one peer link's inbound stream into the right handlers: sync `have`
 * frames go to [GardenSession.onHave]; anything that is not a link frame goes
 * to [GardenSession.handleIncoming]; unknown control frames are dropped.
 */
internal class RawPump(
    private val link: PeerLink,
    private val session: GardenSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Frames are handled one at a time in arrival order, so a slow handler holds back later
        // frames on this link.
        link.incomingRaw.collect { raw ->
            when (val frame = LinkFrames.parse(raw)) {
                null -> session.handleIncoming(raw, link.peerPubkey)
                is LinkFrames.Parsed.Have -> session.onHave(frame.frame, link.peerPubkey)
                LinkFrames.Parsed.Unknown -> {} // someone else's control frame — drop, never misrelay
            }
        }
    }
}
