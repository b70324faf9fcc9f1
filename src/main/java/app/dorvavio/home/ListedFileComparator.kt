package app.dorvavio.home

import java.io.File

/** Orders files most recently modified first. */
class ListedFileComparator : Comparator<File> {
    /**
     * lastModified is 0 for a missing or unreadable file, so those sort last.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
