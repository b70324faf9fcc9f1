package app.dorvavio.home

/** By a session's "since", descending. */
internal class SessionSinceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ClaudeSessions.Session).since, (a as ClaudeSessions.Session).since)
}
