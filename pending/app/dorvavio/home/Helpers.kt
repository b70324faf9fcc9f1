package app.dorvavio.home

import app.dorvavio.protocol.Identity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/** The fleet of helper machines, as the home machine sees it: their state,
 *  skills, builds, inventory and load. */
class Helpers(
    private val config: HomeConfig,
    private val identity: Identity,
    private val note: (String) -> Unit,
    private val from: () -> Map<String, String> = { emptyMap() },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /** helper name -> (online, when it was last checked) */
    internal val state = ConcurrentHashMap<String, Pair<Boolean, Long>>()
    /** helper name -> its skills */
    val skills = ConcurrentHashMap<String, Set<String>>()
    /** helper name -> its build */
    val builds = ConcurrentHashMap<String, String>()
    /** helper name -> its build time */
    val buildTimes = ConcurrentHashMap<String, String>()
    /** helper name -> what it offered */
    internal val known = ConcurrentHashMap<String, List<Offered>>()
    /** Helper name -> the last inventory it reported (its own "inventory"
     *  report, or one built from its skills and recipes), kept in
     *  [inventoryFile] and read back at start. */
    private val inventoryFile = File(config.dir, "inventory.json")
    val inventory = ConcurrentHashMap<String, InventoryEntry>()
    private var inventorySaved = ""
    /** helper name -> the machine's load history */
    val loads = ConcurrentHashMap<String, LoadHistory>()
    private val quick by lazy {
        http.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
    /** machine -> its newest update report */
    private val updates = ConcurrentHashMap<String, Update.Report>()
    /** update notices already told, persisted; the newest 200 are read
     *  back at start. */
    private val toldFile = File(config.dir, "updates-told.txt")
    private val told: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
        runCatching { toldFile.readLines().filter { it.isNotBlank() }.takeLast(200) }
            .getOrElse { emptyList() }.forEach(::add)
    }
    private val askNews = ConcurrentLinkedQueue<String>()
    private val windowAsked = ConcurrentLinkedQueue<Pair<String, String>>()
    /** a relative-time suffix such as " (just now)" or " (5 min ago)" */
    private val AGO = Regex(" \\((just now|\\d+ min ago)\\)")
    private val updatesFile = File(config.dir, "updates.txt")

    /** The offer list, cached with its stamp. */
    @Volatile
    private var offered: Pair<Long, List<Offered>> = 0L to emptyList()
    private val slow by lazy { http.newBuilder().readTimeout(6, TimeUnit.MINUTES).build() }

    init {
        // Start with the inventory saved last time.
        runCatching { Inventory.fromText(inventoryFile.readText()) }
            .getOrElse { emptyList() }
            .forEach { inventory[it.name] = it }
    }

    val all: List<HelperLink> get() = config.helpers

    fun lastChecked(h: HelperLink): Long? = state[h.name]?.second

    fun entries(): List<InventoryEntry> = all.map { h ->
        val e = inventory[h.name]
        if (e == null) InventoryEntry(
            name = h.name, status = "away",
        ) else e.copy(status = if (online(h) == false) "away" else "online")
    }

    private fun entryFrom(h: HelperLink, o: JsonObject, recipes: List<Offered>, now: Long): InventoryEntry {
        // The machine's own report comes first; otherwise one is built from
        // what is known about the helper.
        o["inventory"]?.let(Inventory::decode)?.let {
            return it.copy(name = h.name, status = "online", updated = now)
        }
        return InventoryEntry(
            name = h.name,
            builds = builds[h.name],
            skills = (skills[h.name] ?: emptySet()).sorted(),
            ask = recipes.map { o -> RecipeInfo(o.asks.firstOrNull() ?: "/${o.name}", o.title, o.name, o.output) },
        ).copy(name = h.name, status = "online", updated = now)
    }

    /** Writes the inventory back only when it changed since the last write
     *  (timestamps aside), unless forced. A failed write stays unmarked. */
    private fun saveInventory(force: Boolean = false) {
        val ordered = all.mapNotNull { inventory[it.name] }
        val shape = Inventory.toText(ordered.map { it.copy(updated = 0L) })
        if (shape == inventorySaved && !force) return
        runCatching { inventoryFile.writeText(Inventory.toText(ordered)) }
            .onSuccess { inventorySaved = shape }
            .onFailure { note("helpers: couldn't save the inventory: ${it.message}") }
    }

    /** An offline helper has no verdict. */
    fun verdict(h: HelperLink): Verdict? =
        if (online(h) == false) null else LoadNow.verdict(loads[h.name]?.now)

    private fun level(h: HelperLink): Int = verdict(h)?.level ?: 0

    fun loadsJson(): String = LoadNow.encode(
        all.mapNotNull { h ->
            loads[h.name]?.takeIf { online(h) != false }?.let { h.name to it }
        }.toMap()
    )

    fun online(h: HelperLink): Boolean? = state[h.name]?.first

    companion object {
        private val MACHINE_BOUND: Set<String?> =
            setOf("machine", "space", "newest", "today", "changes", "script", null)
        private val EVERY_MACHINE = setOf("backup")
        private val SPECIAL = setOf("ios", "gpu")
    }
}
