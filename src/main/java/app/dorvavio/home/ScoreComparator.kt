package app.dorvavio.home

/** Orders pairs by their `Int` second value, largest first. */
class ScoreComparator : Comparator<Pair<*, Int>> {
    /**
     * b and a are swapped: scores 7, 3, 4 sort as 7, 4, 3.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(b.second, a.second)
}
