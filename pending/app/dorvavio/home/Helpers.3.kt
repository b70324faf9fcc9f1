package app.dorvavio.home

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Helpers(
    private val config: HomeConfig,
    private val note: (String) -> Unit = {},
    internal val from: () -> Map<String, String> = { emptyMap() },
) {
    private val builds = ConcurrentHashMap<String, String>()
    val updates = ConcurrentHashMap<String, Update.Report>()
    private val toldFile = File("update-told")
    private val told: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val askNews = ConcurrentLinkedQueue<String>()
    private val windowAsked = ConcurrentLinkedQueue<Pair<String, String>>()

    /** Strips the relative times from status lines, so an unchanged status writes the same text. */
    private val AGO = Regex("""\s*\d+\w* ago""")
    private val updatesFile = File("updates")

    /** Sends the update want to one helper and stores the report it answers with, if any. */
    internal suspend fun sendUpdate(h: HelperLink, want: Update.Want) {
        val o = post(h.url, "update.request", buildJsonObject { put("want", want.line()) }, quick)
        (o["update"] as? JsonObject)?.let { updates[h.name] = Update.Report.from(it.mapValues { (_, v) -> v.jsonPrimitive.content }) }
    }

    suspend fun update(ref: String, force: Boolean): String {
        val want = Update.Want.fresh(ref, force)
        config.updateWant = want
        note("helpers: update ${want.id} to $ref${if (force) " (forced)" else ""}")
        coroutineScope {
            getAll().map { h ->
                async {
                    runCatching { sendUpdate(h, want) }
                }
            }.awaitAll()
        }
        saveUpdates()
        val forcing = if (force) ", restarting even under running Claude Code sessions" else ""
        return "⬆️ Updating every staff machine to $ref$forcing (${want.id}). " +
            "Each one pulls, builds and restarts itself; /update check says where each stands.\n" +
            updateLines(want)
    }

    /** Drains the window asks queued since the last call. */
    fun windowAsks(): List<Pair<String, String>> = generateSequence { windowAsked.poll() }.toList()

    /** Drains the update asks queued since the last call. */
    fun updateAsked(): List<String> = generateSequence { askNews.poll() }.toList()

    /** One status line per helper for the given update. */
    fun updateLines(want: Update.Want? = config.updateWant): String =
        getAll().joinToString("\n") { h -> Update.line(h.name, online(h), builds[h.name], updates[h.name], want) }

    /** Lines for helpers whose report on the current update is done or failed, each told once.
     *  A done report waits until the helper's build starts with the reported commit. */
    fun updateNews(): List<String> {
        val want = config.updateWant ?: return emptyList()
        return getAll().mapNotNull { h ->
            val r = updates[h.name]?.takeIf { it.id == want.id && it.state in setOf("done", "failed") } ?: return@mapNotNull null
            if (r.state == "done" && !(builds[h.name]?.startsWith(r.commit.take(7)) ?: false)) return@mapNotNull null
            if (!told.add("${want.id}|${h.name}")) return@mapNotNull null
            runCatching { toldFile.appendText("${want.id}|${h.name}\n") }
            Update.line(h.name, online(h), builds[h.name], r, want)
        }
    }

    /** Writes the current update and its status lines to the updates file, unless the file
     *  already holds the same text. */
    private fun saveUpdates() {
        val want = config.updateWant ?: return
        val text = "update ${want.id} to ${want.ref}${if (want.force) " (forced)" else ""}\n" + updateLines(want).replace(AGO, "") + "\n"
        if (runCatching { updatesFile.readText() }.getOrNull() == text) return
        runCatching { updatesFile.writeText(text) }
    }

}
