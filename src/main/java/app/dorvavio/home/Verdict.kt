package app.dorvavio.home

/** A load verdict — idle / busy / full — plus one line of reason. */
data class Verdict(
    /** 0 = idle, 1 = busy, 2 = full. */
    val level: Int,
    val why: String,
) {
    /** One-word label for the level. */
    val word: String get() = when (level) {
        // Any level other than FULL or BUSY, even out of range, reads "Idle".
        LoadNow.FULL -> "Full"; LoadNow.BUSY -> "Busy"; else -> "Idle"
    }
}
