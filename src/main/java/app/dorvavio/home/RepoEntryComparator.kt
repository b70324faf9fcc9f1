/*
 * Orders map entries by string key, ascending and case-sensitive; values never affect the order.
 */
package app.dorvavio.home

import java.util.Comparator
import kotlin.comparisons.compareValues

class RepoEntryComparator
    : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
