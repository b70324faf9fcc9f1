package app.dorvavio.home

class Helpers {

    @Volatile
    private lateinit var offered: Pair<Long, List<Offered>>

    /** A recipe a helper offers. */
    data class Offered(
        val helper: HelperLink,
        val name: String,
        val title: String,
        val asks: List<String>,
        val output: String,
        /** The recipe's template, or null when it has none. */
        val template: String? = null,
    )

    /** What to do with a request, and who on the line it asks for. */
    data class Pick(
        val recipe: Offered? = null,
        val say: String? = null,
        val extra: String = "",
        val every: List<Offered> = emptyList(),
        val away: List<String> = emptyList(),
    )

    companion object {
        // Capability needs bound to specific machines.
        val MACHINE_BOUND = setOf("ios", "gpu", "security")

        // Needs any machine can take.
        val EVERY_MACHINE = setOf("compute")

        // Needs that are handled specially rather than as generic machine work.
        val SPECIAL = setOf("run", "vault", "active-work", "local-smoke", "temporal")

        /** The default needs, from OwnerDefaults. */
        val DEFAULT_NEEDS: Map<String, Set<String>> get() = OwnerDefaults.needs

        /** Classify a task by what its text calls for: "ios", "gpu" or "general". */
        fun kindOf(what: String): String {
            if (Regex("(?i)\\b(ios|ipad|iphone|xcode|swift(ui)?|testflight|app ?store|macos|watchos|tvos|xcodegen)\\b").containsMatchIn(what)) return "ios"
            if (Regex("(?i)\\b(gpu|cuda|comfy(ui)?|stable diffusion|image generation|video|render(ing)?|train(ing)?|fine-?tun\\w*|lora|inference)\\b")
                    .containsMatchIn(what)) return "gpu"
            return "general"
        }

        /** A name's matchable forms: lowercased, its initials, and lowercased with everything
         * but letters and digits removed. */
        internal fun names(name: String): List<String> {
            return listOf(
                name.lowercase(),
                initials(name),
                name.lowercase().replace(Regex("[^a-z0-9]"), ""),
            )
        }

        /** Lowercased initials of a name: every capital letter, every lowercase letter that starts
         * a word, and digit runs kept whole. */
        internal fun initials(name: String) =
            Regex("[A-Z]|(?<![A-Za-z])[a-z]|[0-9]+").findAll(name)
                .joinToString("") { it.value }.lowercase()

    }
}
