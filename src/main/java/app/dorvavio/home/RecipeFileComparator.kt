package app.dorvavio.home

import java.io.File

/** Orders files by name. */
class RecipeFileComparator : Comparator<File> {
    /**
     * Plain String order is case-sensitive, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
