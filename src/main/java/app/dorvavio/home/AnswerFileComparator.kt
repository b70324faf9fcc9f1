/*
 * Because compareValues takes b before a, the larger lastModified value sorts first.
 */
package app.dorvavio.home

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

// Newest modification time first.
class AnswerFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
