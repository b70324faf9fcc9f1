package app.dorvavio.home

/** Orders facts by most recently updated first. */
class RecallFactComparator : Comparator<GardenMemory.Fact> {
    /**
     * b and a are swapped, so the larger updated comes first; ties keep input order.
     */
    override fun compare(a: GardenMemory.Fact, b: GardenMemory.Fact): Int {
        return compareValues(b.updated, a.updated)
    }
}
