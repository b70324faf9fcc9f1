package app.dorvavio.home

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the local Tailscale state and turns Funnel on or off through the Tailscale CLI.
 */
object Tailscale {

    const val DOWNLOAD = "https://tailscale.com/download"
    const val ALLOW_FUNNEL = "https://login.tailscale.com/admin/acls/file"

    /** Tolerates fields of the CLI's JSON output that aren't read here. */
    private val json = Json { ignoreUnknownKeys = true }

    data class State(
        val installed: Boolean,
        val running: Boolean = false,
        val host: String? = null,
        /** `funnel` among the node's capabilities. */
        val funnelAllowed: Boolean = false,
        /** `https` among the node's capabilities. */
        val httpsAllowed: Boolean = false,
    ) {
        val publicUrl: String? get() = host?.let { "https://$it" }
    }

    sealed interface Change {
        data object Done : Change
        /** Tailscale asked for approval at this URL. */
        data class Allow(val url: String) : Change
        data class Failed(val message: String) : Change
    }

    fun cli(): String? = listOf(
        "/Applications/Tailscale.app/Contents/MacOS/Tailscale",
        "/opt/homebrew/bin/tailscale",
        "/usr/local/bin/tailscale",
        "/usr/bin/tailscale",
        "/usr/sbin/tailscale",
    ).firstOrNull { File(it).canExecute() }

    fun state(): State {
        val cli = cli() ?: return State(false)
        val status = run(cli, "status", "--json") ?: return State(true)
        return parseStatus(status) ?: State(true)
    }

    /** Whether Funnel is serving this port, according to `funnel status`. */
    fun funnelServes(port: Int = 7470): Boolean {
        val cli = cli() ?: return false
        return parseFunnelServes(run(cli, "funnel", "status", "--json").orEmpty(), port)
    }

    /**
     * Turns Funnel on in the background; an approval URL in the output is returned as [Change.Allow].
     */
    fun funnelOn(port: Int = 7470): Change {
        val cli = cli() ?: return Change.Failed("Tailscale isn't installed.")
        val (code, out) = runFor(15, cli, "funnel", "--bg", port.toString())
        allowUrl(out)?.let { return Change.Allow(it) }
        if (code != 0 || !funnelServes(port)) {
            return Change.Failed(out.lines().firstOrNull { it.isNotBlank() }?.trim() ?: "Tailscale didn't turn Funnel on.")
        }
        return Change.Done
    }

    fun funnelOff(): Change {
        val cli = cli() ?: return Change.Done
        val (code, out) = runFor(15, cli, "funnel", "--https=443", "off")
        if (code != 0) return Change.Failed(out.lines().firstOrNull { it.isNotBlank() }?.trim() ?: "Tailscale didn't turn Funnel off.")
        return Change.Done
    }

    internal fun parseStatus(text: String): State? = runCatching {
        val root = json.parseToJsonElement(text.substring(text.indexOf('{'))).jsonObject
        val self = root["Self"]?.jsonObject

        /**
         * Capabilities are taken from both the `CapMap` keys and the flat `Capabilities` list.
         */
        val caps = (self?.get("CapMap")?.jsonObject?.keys.orEmpty() +
            self?.get("Capabilities")?.let { runCatching { it.jsonArray.map { c -> c.jsonPrimitive.content } }.getOrNull() }.orEmpty())

        State(
            installed = true,
            running = root["BackendState"]?.jsonPrimitive?.content == "Running",
            host = self?.get("DNSName")?.jsonPrimitive?.content?.trimEnd('.')?.takeIf { it.isNotBlank() },
            funnelAllowed = "funnel" in caps,
            httpsAllowed = "https" in caps,
        )
    }.getOrNull()

    internal fun parseFunnelServes(text: String, port: Int): Boolean = runCatching {
        val root = json.parseToJsonElement(text.substring(text.indexOf('{'))).jsonObject
        val allowFunnel = root["AllowFunnel"]?.jsonObject?.values?.any { it.jsonPrimitive.booleanOrNull == true } ?: false
        val servesPort = root["Web"]?.jsonObject?.values.orEmpty().flatMap { host ->
            (host as? JsonObject)?.get("Handlers")?.jsonObject?.values.orEmpty()
        }.mapNotNull { (it as? JsonObject)?.get("Proxy")?.jsonPrimitive?.content }
            .any { it.endsWith(":$port") || it.endsWith(":$port/") }
        allowFunnel && servesPort
    }.getOrDefault(false)

    /** Finds the login URL Tailscale prints when the tailnet needs an approval. */
    internal fun allowUrl(out: String): String? =
        Regex("""https://login\.tailscale\.com/\S+""").find(out)?.value?.trimEnd('.', ',', ')')

    private fun run(vararg cmd: String): String? = runFor(10, *cmd).let { (code, out) ->
        if (code == 0) out else null
    }

    private fun runFor(seconds: Long, vararg cmd: String): Pair<Int, String> = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()

        /**
         * Drained on its own thread, so the output is kept even if the process is killed
         * for taking too long.
         */
        val out = StringBuilder()
        val reader = Thread {
            runCatching { p.inputStream.bufferedReader().forEachLine { synchronized(out) { out.appendLine(it) } } }
        }.apply { isDaemon = true; start() }

        val done = p.waitFor(seconds, TimeUnit.SECONDS)
        if (!done) p.destroy()
        reader.join(1000)

        (if (done) p.exitValue() else -1) to synchronized(out) { out.toString() }
    }.getOrElse { -1 to (it.message ?: "couldn't run Tailscale") }
}
