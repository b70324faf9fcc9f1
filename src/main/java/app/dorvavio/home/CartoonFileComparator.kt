/*
 * Orders by name with String's case-sensitive order, so "10.png" sorts before "2.png".
 */
package app.dorvavio.home

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

class CartoonFileComparator :
    Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name, b.name)
}
