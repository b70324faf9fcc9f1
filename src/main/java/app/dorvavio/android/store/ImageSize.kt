package app.dorvavio.android.store

/** A row id and the size of its image in bytes. */
data class ImageSize(val id: String, val bytes: Long)
