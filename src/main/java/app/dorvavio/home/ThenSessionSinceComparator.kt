package app.dorvavio.home

/** Falls back to a session's "since", descending, when [previous] ties. */
internal class ThenSessionSinceComparator(
    private val previous: Comparator<ClaudeSessions.Session>,
) : Comparator<ClaudeSessions.Session> {
    /**
     * since is consulted only when previous returns 0, newer first; otherwise previous alone
     * decides.
     */
    override fun compare(a: ClaudeSessions.Session, b: ClaudeSessions.Session): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.since, a.since)
}
