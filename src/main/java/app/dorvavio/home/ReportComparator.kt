/*
 * Orders triples by their third slot's report time, b before a so the latest comes first.
 */
package app.dorvavio.home

import java.util.Comparator
import kotlin.comparisons.compareValues

class ReportComparator
    : Comparator<Triple<*, *, GardenMemory.Report>> {
    override fun compare(a: Triple<*, *, GardenMemory.Report>, b: Triple<*, *, GardenMemory.Report>): Int =
        compareValues(b.third.at, a.third.at)
}
