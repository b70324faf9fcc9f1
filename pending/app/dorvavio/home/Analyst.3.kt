package app.dorvavio.home

import app.dorvavio.protocol.HomeLine

/**
 * The garden analyst: turns the stored transcript into reports through the LLM.
 * It knows nothing about networks or storage; the transcript comes in as
 * HomeLines and the model as a suspend function.
 *
 * Two reports: the summary reads the daily transcript into bullets plus up to
 * three questions from the day; the debates report renders the day's threads
 * as cards.
 */
class Analyst(
    /** generation: (system, user, json) -> text, null when unreachable */
    private val llm: suspend (system: String, user: String, json: Boolean) -> String?,
    /** memory of earlier garden days, recalled as background for summaries */
    private val memory: GardenMemory? = null
) {
    /**
     * One day's chat as bullet points of what was discussed, then up to three
     * questions from the day. When the model is unreachable, a notice saying so
     * is returned instead.
     *
     * [key] selects what is recalled from [memory] as background; without it
     * nothing is recalled. [header] prepends a line with message and people counts.
     */
    suspend fun summary(
        garden: String,
        lines: List<HomeLine>,
        key: String? = null,
        header: Boolean = true
    ): String {
        val body = plain(lines)
        val remembered = key?.let { memory?.recall(it, body) }.orEmpty()
        val history = if (remembered.isEmpty()) "" else "\n\n" + """
            What you remember about this group from earlier days (background only: use it to say when today
            continues or reverses an earlier thread, e.g. "the AI-video argument is back"; never report it as
            today's news, and the naming rule still applies):
            ${remembered.joinToString("\n") { "$it" }}
        """.trimIndent()
        val prompt = """
            You are reading a group chat transcript from a Dorvavio garden called "$garden".
            Participants casually jump between topics.
            Your task is to distill the main ideas discussed during the day, without quoting individual messages or listing back-and-forths.

            Write 3–5 concise bullet points capturing the general thrust of the conversations.
            Start each bullet with an emoji and a short heading, then a dash and one sentence.
            Merge related messages, ignore noise or spam.
            Reflect the tone (e.g., serious, playful, emotional) naturally.

            STRICT RULES:
            1. NEVER name individual participants. Refer to the group collectively ('the group', 'someone', 'a few members', 'one member') or describe by topic ('the cinephile thread'). No first names, no last names, no nicknames, no @mentions. The summary is anonymous.
            2. NEVER invent relationships between participants. If two people appear in the same thread, that does NOT mean they are related, married, co-parents, business partners, or share children/twins/anything else. Co-occurrence is just chat, not biography.
            3. Do not invent biographical details (ages, jobs, family structure, locations) that are not directly stated in the transcript.
            4. Plain text: no markdown, no asterisks, no headings.$history

            Transcript:
            $body
        """.trimIndent()
        val result = llm("", prompt, false)
            ?: return "I couldn't reach my model. Check that Ollama is running on your model machine."
        val bullets = clean(result)
            ?: return "I couldn't reach my model. Check that Ollama is running on your model machine."

        val questionsPrompt = """
            From the following chat transcript, extract 2–3 interesting or frequently asked questions.
            Only return the questions, one per line, without any extra commentary or reasoning.

            Transcript:
            $body
        """.trimIndent()

        val questionsResult = llm("", questionsPrompt, false)
        val questions = questionsResult?.let { clean(it) }.orEmpty()

        // List markers the model may add are stripped before joining.
        return buildString {
            if (header) {
                appendLine("📝 $garden, last day (${lines.size} messages, ${lines.map { it.from }.distinct().size} people)")
                appendLine()
            }
            appendLine(
                bullets.lines()
                    .map { it.trim().trimStart('-', '•', '*', ' ') }
                    .filter { it.isNotBlank() }
                    .joinToString("\n") { "$it" }
            )
            if (questions.isNotBlank()) {
                appendLine()
                appendLine("❓ Questions")
                append(
                    questions.lines()
                        .map { it.trim().trimStart('-', '•', '*', ' ') }
                        .filter { it.isNotBlank() }
                        .take(3)
                        .joinToString("\n") { "$it" }
                )
            }
        }.trim()
    }

    /** One garden day as rendered thread cards; a notice when the model is unreachable or the day was quiet. */
    suspend fun debates(
        garden: String,
        lines: List<HomeLine>,
        withBots: Boolean,
        key: String? = null
    ): String {
        val cards = findCards(garden, lines, key = key)
            ?: return "I couldn't reach my model. Check that Ollama is running on your model machine."
        if (cards.isEmpty()) return "🌙 Quiet day in $garden: no debates or busy threads in the last day."
        return ("${if (withBots) "🙊🙉🙈" else "🥊"} $garden, last day\n" +
            renderCards(cards, withBots)).trim()
    }

}
