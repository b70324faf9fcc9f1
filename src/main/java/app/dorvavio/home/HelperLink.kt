package app.dorvavio.home

/** One link a helper serves — which helper, and the URL to open. */
data class HelperLink(val name: String, val url: String) {
    /** Serialized as `name|url`, the form [parse] reads. */
    fun line(): String = "$name|$url"

    companion object {
        fun parse(line: String): HelperLink? {
            val parts = line.split(Regex("\\|(?=http)"), limit = 2)
            if (parts.size != 2) return null
            val (name, url) = parts
            return if (name.isNotBlank() && url.startsWith("http")) HelperLink(name, url) else null
        }
    }
}
