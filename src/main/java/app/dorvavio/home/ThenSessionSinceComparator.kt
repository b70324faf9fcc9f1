package app.dorvavio.home

/** Falls back to a session's "since", descending, when [previous] ties. */
internal class ThenSessionSinceComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues((b as ClaudeSessions.Session).since, (a as ClaudeSessions.Session).since)
}
