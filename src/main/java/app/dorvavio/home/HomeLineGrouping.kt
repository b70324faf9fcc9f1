package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import kotlin.collections.Grouping

/** Group [HomeLine]s by sender. */
private class HomeLineGrouping(private val source: Iterable<HomeLine>) : Grouping<HomeLine, String> { override fun keyOf(element: HomeLine) = element.from; override fun sourceIterator() = source.iterator() }
