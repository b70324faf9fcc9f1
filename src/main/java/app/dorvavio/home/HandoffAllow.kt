package app.dorvavio.home

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A project's own extra commands for its handoffs, and the commands a session was refused.
 *
 * `<repo>/.dorvavio/handoff.json` names build and test commands that a handoff to that project
 * may run on top of [Handoff.ALLOWED], each one a command and its leading arguments:
 *
 *     { "allow": ["make test", "./scripts/e2e.sh"] }
 *
 * Each becomes the rule `Bash(<command>:*)`. An entry that is not a plain command (shell
 * operators, quotes, wildcards) or that every session is refused ([Handoff.DENIED]) is left out,
 * with the reason.
 */
class HandoffAllow(
    /** The extra commands allowed, as written. */
    val allowed: List<String>,
    /** The entries left out, each with why. */
    val rejected: List<Pair<String, String>>,
) {
    /** [allowed] as `--allowedTools` rules. */
    val rules: List<String> get() = allowed.map { "Bash($it:*)" }

    /** A call Claude Code was refused: the tool, and the command (or file, or address) it was given. */
    data class Refused(val tool: String, val what: String)

    companion object {
        const val FILE = ".dorvavio/handoff.json"

        /** A command and its arguments, single spaces between, nothing the shell would read. */
        private val PLAIN = Regex("^[\\w./+@=-]+( [\\w./+@=-]+)*$")

        /** The extra commands [repo]'s [FILE] allows; none when it has no such file. */
        fun of(repo: File): HandoffAllow {
            val f = File(repo, FILE)
            if (!f.isFile) return HandoffAllow(emptyList(), emptyList())
            val text = runCatching { f.readText() }.getOrDefault("")
            val list = runCatching { Json.parseToJsonElement(text).jsonObject["allow"] as JsonArray }.getOrNull()
                ?: return HandoffAllow(emptyList(), listOf(text.trim().take(60) to "the file should read {\"allow\": [\"command\", …]}"))
            val allowed = mutableListOf<String>()
            val rejected = mutableListOf<Pair<String, String>>()
            for (e in list) {
                val command = (e as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                val denied = Handoff.DENIED.map { it.removePrefix("Bash(").removeSuffix(":*)") }
                    .firstOrNull { command == it || command?.startsWith("$it ") == true }
                when {
                    command == null -> rejected += e.toString() to "not a command in quotes"
                    !PLAIN.matches(command) -> rejected += command to "only a plain command and its arguments (no shell operators, quotes or wildcards)"
                    denied != null -> rejected += command to "\"$denied\" is refused to every handoff"
                    command !in allowed -> allowed += command
                }
            }
            return HandoffAllow(allowed, rejected)
        }

        /** The calls a finished session was refused, from its JSON result's `permission_denials`. */
        fun refused(o: JsonObject?): List<Refused> =
            (o?.get("permission_denials") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { d ->
                val input = d["tool_input"] as? JsonObject
                Refused(
                    d["tool_name"]?.jsonPrimitive?.content ?: "a tool",
                    input?.let { i ->
                        listOf("command", "file_path", "url").firstNotNullOfOrNull { (i[it] as? JsonPrimitive)?.content }
                            ?: i.toString().take(200)
                    }.orEmpty(),
                )
            }.distinct()

        /** One "Refused: " line for the owner that quotes what was refused; its first sentence
         *  is the headline of a notice ([HandoffNotice.from]). */
        fun refusedLine(r: Refused): String =
            if (r.tool == "Bash") "Refused: `${r.what}`. A project's own build or test command can be allowed in its $FILE."
            else "Refused: ${r.tool}${if (r.what.isEmpty()) "" else " `${r.what}`"}."
    }
}
