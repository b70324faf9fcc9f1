package app.dorvavio.home

import app.dorvavio.android.transport.TransportLog

internal class ChiefNotes(private val receiver: TransportLog) : (String) -> Unit {
    override fun invoke(message: String) = receiver.note(message)
}
