package app.dorvavio.home

/** Busy sessions before idle ones. */
internal class BusySessionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ClaudeSessions.Session).state == "busy", (a as ClaudeSessions.Session).state == "busy")
}
