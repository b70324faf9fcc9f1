package app.dorvavio.android.transport

import app.dorvavio.protocol.Sync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After 5 s, if we still haven't seen a `have` from [peer], assume a pre-sync
 * build and replay our full ledger to just that peer. No-op if a `have`
 * arrived, or if the sync state for [peer] is no longer [st].
 */
internal class LegacyReplay(
    private val st: GardenSession.PeerSync,
    private val session: GardenSession,
    private val peer: String,
    private val link: PeerLink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(5_000)
        val current = session.syncState[peer]
        // Identity check: if a newer PeerSync has replaced st for this peer, that newer state owns
        // the peer and this replay stands down.
        if (st.gotHave || current !== st) return
        val store = session.store
        val allEntries = store.held(session.gardenID)
        val replayIDs = Sync.legacyReplay(allEntries)
        var sent = 0
        for (raw in store.raws(replayIDs)) {
            // Envelopes this peer may not receive are skipped and not counted.
            if (!session.allowed(raw, peer)) continue
            // best-effort per envelope: a failed send must not stop the replay
            if (scope.runCatching { link.send(raw) }.isSuccess) sent++
        }
        // peer.take(8) keeps the log short; the count covers only sends that did not throw.
        session.log("sync: ${peer.take(8)} sent no have in 5s (pre-sync build) \u2014 replayed $sent")
        // Private messages are flushed after the replay, even when nothing was sent.
        session.flushPrivate(link)
    }
}
