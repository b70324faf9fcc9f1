package app.dorvavio.home

class Helpers {
    // Last loaded offered recipes.
    @Volatile
    private var offered: Pair<Long, List<Offered>> = 0L to emptyList()

    suspend fun recipeFor(said: String, home: String?): Pick? {
        val t = said.trim().lowercase().trimEnd('.', '!', '?')
        if (t.isEmpty() || t.length > 2000) return null
        val word = t.substringBefore(' ')
        var l = recipes()
        
        // A slash command that matches nothing loaded reloads the recipes once.
        if (t.startsWith("/") && recipeForMatching(l, t).isEmpty() && recipeForMatching(l, word).isEmpty()) l = recipes(true)

        // Conversational recipes take the computer's name as the first word after the recipe.
        // On a single computer they answer directly; on several the user is asked to choose.
        val claude = recipeForMatching(l, word).filter { it.output == "claude" }
        if (claude.isNotEmpty() && (t == word || t.startsWith("/"))) {
            val rest = said.trim().substringAfter(' ', "").trim()
            val first = rest.substringBefore(' ').lowercase()
            val several = claude.map { it.helper.name }.distinct().size > 1
            claude.firstOrNull { o ->
                first.isNotEmpty() && Helpers.names(o.helper.name).any {
                    it == first || (several && first.length >= 2 && it.startsWith(first))
                }
            }?.let {
                return Pick(helper = it, input = rest.substringAfter(' ', "").trim())
            }
            if (claude.map { it.helper.name }.distinct().size == 1)
                return Pick(helper = claude.first(), input = rest)
            val say = buildString {
                append("$word is on ")
                append(claude.joinToString(" and ") { o -> o.helper.name })
                append(". Say which: $word ")
                append(Helpers.initials(claude.first().helper.name))
                append(" …")
            }
            return Pick(say = say)
        }
        if (t.length > 60) return null
        val o = recipeForMatching(l, t)

        // A single word after the recipe names the computer to run it on.
        val machine = t.substringAfter(' ', "").trim().let { m -> if (o.isEmpty() && m.isNotEmpty() && !m.contains(' ')) m else null }
        val hits = o.ifEmpty { if (machine != null) recipeForMatching(l, word) else listOf() }
        val gone = recipeForMatching(away(), t).ifEmpty { recipeForMatching(away(), word) }
        if (hits.isEmpty()) {
            if (gone.isEmpty()) return null
            // Without a slash, only an exact recipe name reports an away computer.
            if (!t.startsWith("/") && o.isEmpty() && gone.none { r -> r.asks.any { it.removePrefix("/") == t } }) return null
            return Pick(say = recipeForAwaySay(gone))
        }
        if (machine == null) {
            if (hits.map { it.helper.name }.distinct().size == 1)
                return Pick(helper = hits.first())
            // Recipes from one template: some run on every computer, machine-bound ones need a
            // choice, and the rest go to the helper with the lowest level.
            hits.map { it.template }.distinct().singleOrNull()?.let { tpl ->
                if (tpl in EVERY_MACHINE)
                    return Pick(
                        among = hits.distinctBy { it.helper.name },
                        away = gone.map { it.helper.name }.distinct() - hits.map { it.helper.name }.toSet())
                if (tpl !in MACHINE_BOUND)
                    return Pick(helper = hits.minBy { level(it.helper) })
            }
            val w = hits.first().asks.first()
            val say = buildString {
                append("$w is on ")
                append(hits.joinToString(" and ") { o -> o.helper.name })
                append(". Say which: $w ")
                append(Helpers.initials(hits.first().helper.name))
            }
            return Pick(say = say)
        }
        hits.firstOrNull { o -> Helpers.names(o.helper.name).any { it == machine || it.startsWith(machine) } }?.let {
            return Pick(helper = it)
        }
        // The named computer has the recipe but is away.
        gone.filter { r -> Helpers.names(r.helper.name).any { it == machine || it.startsWith(machine) } }
            .let { if (it.isNotEmpty()) return Pick(say = recipeForAwaySay(it)) }
        if (home != null && (Helpers.names(home).any { p -> p == machine || p.startsWith(machine) })) {
            // The named computer is the Home itself, which runs no recipes.
            return Pick(say = "$home is your Home, where Chief runs; recipes run on your helper computers (${hits.map { it.helper.name }.distinct().joinToString()}).")
        }
        val w = hits.first().asks.first()
        return Pick(say = "No computer called \"$machine\" has $w. It's on " + hits.map { it.helper.name }.distinct().joinToString() + ".")
    }
}
