/*
 * Orders commands by at descending, comparing b to a first.
 */
package app.dorvavio.home

class TextCommandComparator : Comparator<Command> {
    override fun compare(
        a: Command,
        b: Command,
    ) = compareValues(b.at, a.at)
}
