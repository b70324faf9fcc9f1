package app.dorvavio.home

/** Groups strings by themselves, so counting yields how often each one occurs. */
class SelfGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    /**
     * Each string is its own key, so eachCount on [a, b, a] gives {a=2, b=1}.
     */
    override fun keyOf(element: String): String = element
}
