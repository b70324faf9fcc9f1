package app.dorvavio.home

/**
 * Stand-in for the recipe tool: whatever recipe is asked for, it answers that recipes can't be
 * run here.
 */
internal class NoRecipes : suspend (String) -> String {
    /**
     * The command is ignored; every call gets the same fixed answer.
     */
    override suspend fun invoke(command: String): String = "Recipes aren't available here."
}
