package app.dorvavio.home

import java.io.File

/** Orders files most recently modified first. */
class ListedFileComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as File).lastModified(), (a as File).lastModified())
}
