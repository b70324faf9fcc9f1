package app.dorvavio.home

/**
 * Stand-in for the chief's question tool: whatever question and project it is given, it answers
 * that questions can't be asked from here.
 */
internal class NoQuestions : suspend (String, String) -> String {
    /**
     * Both arguments are ignored; the answer is always the same fixed text.
     */
    override suspend fun invoke(question: String, project: String): String =
        "Questions aren't available here."
}
