package app.dorvavio.home

/** By a session's "since", descending. */
internal class SessionSinceComparator : Comparator<ClaudeSessions.Session> {
    /**
     * b and a are swapped, so a later since sorts earlier.
     */
    override fun compare(a: ClaudeSessions.Session, b: ClaudeSessions.Session): Int =
        compareValues(b.since, a.since)
}
