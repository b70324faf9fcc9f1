/*
 * Sorts commands by at, largest first, since b is compared before a.
 */
package app.dorvavio.home

class LatestCommandComparator : Comparator<Command> {
    override fun compare(
        a: Command,
        b: Command,
    ) = compareValues(b.at, a.at)
}
