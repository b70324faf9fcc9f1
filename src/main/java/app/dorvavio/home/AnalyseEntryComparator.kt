/*
 * Orders string map entries by value length, longest value first.
 */
package app.dorvavio.home

internal object AnalyseEntryComparator : Comparator<Map.Entry<String, String>> { override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int = compareValues(b.value.length, a.value.length) }
