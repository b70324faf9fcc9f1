package app.dorvavio.android.transport

/**
 * Transport's service locations, kept in one place.
 */
object DorvavioConfig {
    /** Signaling service base. Seeded from the `DORVAVIO_SERVICE_BASE` environment variable. */
    @Volatile var serviceBase: String = System.getenv("DORVAVIO_SERVICE_BASE") ?: "https://signal.backend.example"

    /** Support contact address. */
    const val SUPPORT_EMAIL: String = "support@backend.example"

    /** Signaling WebSocket URL for a garden room. */
    fun signalingUrl(room: String): String =
        serviceBase.replaceFirst("http", "ws") + "/?room=" + room

    /** ICE server endpoint. */
    val iceUrl: String
        get() = "$serviceBase/ice"

    /** STUN-only fallback ICE servers. */
    val fallbackStun: List<String> = listOf("stun:stun.cloudflare.com:3478")
}
