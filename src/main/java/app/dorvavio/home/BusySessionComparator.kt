/*
 * Booleans order false before true, and the swapped arguments then put a state of exactly "busy"
 * first.
 */
package app.dorvavio.home

/** Busy sessions before idle ones. */
internal class BusySessionComparator : Comparator<ClaudeSessions.Session> {
    override fun compare(a: ClaudeSessions.Session, b: ClaudeSessions.Session): Int =
        compareValues(b.state == "busy", a.state == "busy")
}
