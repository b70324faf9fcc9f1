package app.dorvavio.home

/** Orders pairs by their `Int` second value, largest first. */
class ScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Int, (a as Pair<*, *>).second as Int)
}
