package app.dorvavio.home

import app.dorvavio.android.transport.TransportLog

internal class HelperNotes(private val receiver: TransportLog) : (String) -> Unit {
    override fun invoke(message: String) = receiver.note(message)
}
