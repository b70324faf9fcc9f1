/*
 * Compares HomeLine values by the length of their text.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeLine

/** Longest line first. */
private object RescueLineComparator : Comparator<HomeLine> {
    /**
     * Passing b before a reverses the order; equal lengths return 0.
     */
    override fun compare(a: HomeLine, b: HomeLine): Int = compareValues(b.text.length, a.text.length)
}
