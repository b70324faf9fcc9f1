package app.dorvavio.android.store

import app.dorvavio.android.transport.GardenSession
import kotlinx.coroutines.CoroutineScope

/** Hands every private message of the session to the repository's onPrivate hook. */
internal class DrainPrivate(
    private val session: GardenSession,
    private val repository: GardenRepository,
    private val gardenID: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Every private envelope is tagged with the gardenID given at construction, not one read from
     * the envelope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        session.privateIncoming.collect { envelope -> repository.onPrivate(gardenID, envelope) }
    }
}
