/*
 * Runs one connector tool call, chosen by params' name, and reads its arguments from args through
 * Connector.callArg. Four of the five tools log a note and refuse a blank required argument before
 * calling the connector. Where failure can only be told from the answer, its leading sign or words
 * set the error flag.
 */
package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One tool call against the connector. Returns `(text, isError)` — the answer and whether it
 * should be shown as a failure.
 */
internal class ConnectorToolCall(
    private val params: JsonObject,
    private val connector: Connector,
    private val args: JsonObject,
) : suspend (CoroutineScope) -> Pair<String, Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, Boolean> {
        // A missing or unknown name falls through to "No such tool.".
        when (params["name"]?.jsonPrimitive?.content) {
            "ask_chief" -> {
                connector.note(
                    "connector: ask_chief " + Connector.callArg(args, "project").ifEmpty { "(no project)" } +
                        " (" + Connector.callArg(args, "question").length + " chars)"
                )
                if (Connector.callArg(args, "question").isBlank()) {
                    return "The question is empty." to true
                }
                // The question is cut to 4000 characters. A 5000-character question reaches the
                // chief as 4000, while the note above still logs 5000 chars.
                val answer = connector.askChief(
                    Connector.callArg(args, "question").take(4000),
                    Connector.callArg(args, "project"),
                )
                // A warning sign or a "no staff" answer means the question reached nobody.
                return answer to (
                    answer.startsWith("\u26a0\ufe0f") ||
                        answer.startsWith("No staff") ||
                        answer.startsWith("Every staff")
                    )
            }
            "handoff_to_home" -> {
                connector.note(
                    "connector: handoff to " + Connector.callArg(args, "project") +
                        (Connector.callArg(args, "computer").takeIf { it.isNotBlank() }?.let { " on $it" } ?: "") +
                        " (" + Connector.callArg(args, "brief").length + " chars)"
                )
                if (Connector.callArg(args, "brief").isBlank()) {
                    return "The brief is empty." to true
                }
                // Computer is trimmed, so a value of only spaces reaches handoff as empty. Project
                // is passed as given.
                val answer = connector.handoff(
                    Connector.callArg(args, "project"),
                    Connector.callArg(args, "brief"),
                    Connector.callArg(args, "computer").trim(),
                )
                // A successful handoff starts with the rocket sign (\uD83D\uDE80).
                return answer to !answer.startsWith("\ud83d\ude80")
            }
            "ask_home" -> {
                connector.note("connector: ask " + Connector.callArg(args, "command"))
                if (Connector.callArg(args, "command").isBlank()) {
                    return "Say which recipe, e.g. /backup." to true
                }
                // Recipe answers are never flagged as errors, whatever their text.
                return connector.ask(Connector.callArg(args, "command")) to false
            }
            "home_status" -> {
                // Takes no arguments, logs no note, and is never flagged as an error.
                return connector.status() to false
            }
            "reply_to_session" -> {
                connector.note(
                    "connector: reply to " + Connector.callArg(args, "session").ifEmpty { "the latest session" } +
                        " (" + Connector.callArg(args, "message").length + " chars)"
                )
                if (Connector.callArg(args, "message").isBlank()) {
                    return "The message is empty." to true
                }
                // Session and computer go on untrimmed and may be empty; only the message must be
                // non-blank.
                val answer = connector.reply(
                    Connector.callArg(args, "session"),
                    Connector.callArg(args, "message"),
                    Connector.callArg(args, "computer"),
                )
                // A delivered reply starts with a thought or speech bubble sign.
                return answer to (!answer.startsWith("\ud83d\udcad") && !answer.startsWith("\ud83d\udcac"))
            }
        }
        return "No such tool." to true
    }
}
