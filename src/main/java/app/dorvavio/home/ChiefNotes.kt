/*
 * Lets a TransportLog's note serve wherever a (String) -> Unit callback is expected.
 */
package app.dorvavio.home

import app.dorvavio.android.transport.TransportLog

internal class ChiefNotes(private val log: TransportLog) : (String) -> Unit {
    override fun invoke(message: String) = log.note(message)
}
