/*
 * Adapts TransportLog.note into a (String) -> Unit, so notes go to that log.
 */
package app.dorvavio.home

import app.dorvavio.android.transport.TransportLog

internal class HelperNotes(private val log: TransportLog) : (String) -> Unit {
    override fun invoke(message: String) = log.note(message)
}
