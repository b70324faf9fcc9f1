package app.dorvavio.home

/** Orders map entries by their count, highest first. */
class CountComparator : Comparator<Map.Entry<String, Int>> {
    /**
     * Swapped arguments put higher counts first; equal counts compare as 0.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        return compareValues(b.value, a.value)
    }
}
