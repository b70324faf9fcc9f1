package app.dorvavio.home

/**
 * Stand-in for the reply tool: whatever session, message and computer it is given, it answers
 * that replies can't be sent from here.
 */
internal class NoReplies : suspend (String, String, String) -> String {
    /**
     * All three arguments are ignored; the answer never varies.
     */
    override suspend fun invoke(session: String, message: String, computer: String): String =
        "Replies aren't available here."
}
