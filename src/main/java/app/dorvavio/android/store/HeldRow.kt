package app.dorvavio.android.store

/** A held message: its id, send time and kind. */
data class HeldRow(val messageID: String, val sentAtMillis: Long, val kind: String)
