package app.dorvavio.android.store

import app.dorvavio.android.transport.GardenSession
import kotlinx.coroutines.CoroutineScope

/** Persists every message arriving on the session's incoming flow. */
internal class DrainIncoming(
    private val session: GardenSession,
    private val repository: GardenRepository,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the incoming flow completes; an exception from persist ends the collection.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        session.incoming.collect { envelope -> repository.persist(envelope) }
    }
}
