package app.dorvavio.home

/** Orders debate events newest date first. */
class DebateEventComparator : Comparator<GardenMemory.DebateEvent> {
    /**
     * Swapped arguments put the latest date first.
     */
    override fun compare(a: GardenMemory.DebateEvent, b: GardenMemory.DebateEvent): Int {
        return compareValues(b.date, a.date)
    }
}
