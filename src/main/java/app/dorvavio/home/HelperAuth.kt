package app.dorvavio.home

import app.dorvavio.protocol.Hex

import java.security.MessageDigest

import kotlin.text.Charsets

/**
 * Helper request signing.
 */
object HelperAuth {
    const val WINDOW_MS = 60_000L

    /**
     * The bytes a helper request's signature covers: the operation, the time and the
     * body's SHA-256 in hex, joined by unit separators.
     */
    fun payload(op: String, time: Long, body: ByteArray): ByteArray =
        "dorvavio/v1/helper\u001f$op\u001f$time\u001f${Hex.encode(
            MessageDigest.getInstance("SHA-256").digest(body)
        )}".toByteArray(Charsets.UTF_8)

}
