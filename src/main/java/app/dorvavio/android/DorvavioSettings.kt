package app.dorvavio.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide settings.
 *
 * Kept deliberately tiny: a toggle, not another preferences store.
 */
object DorvavioSettings {
    /**
     * Strict relay-only mode. Seeded from the `DORVAVIO_RELAY_ONLY=1` environment
     * variable.
     */
    val relayOnly: StateFlow<Boolean> = MutableStateFlow("1" == System.getenv("DORVAVIO_RELAY_ONLY"))
}
