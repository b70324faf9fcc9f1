/*
 * Sorts Latest entries by their command's at, largest first, comparing b before a.
 */
package app.dorvavio.home

class LatestComparator : Comparator<CommandLog.Companion.Latest> {
    override fun compare(
        a: CommandLog.Companion.Latest,
        b: CommandLog.Companion.Latest,
    ) = compareValues(b.command.at, a.command.at)
}
