package app.dorvavio.home

import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.Identity
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The fleet of helper machines, as the home machine sees it: their state,
 *  skills, builds, inventory and load.
 *
 * The known helpers and what has been learned about each: skills, builds, offered recipes,
 * inventory and update reports.
 */
class Helpers(
    private val config: HomeConfig,
    private val identity: Identity,
    private val note: (String) -> Unit,
    internal val from: () -> Map<String, String> = { emptyMap() },
) {
    /** A recipe a helper offers. */
    data class Offered(
        val helper: HelperLink,
        val name: String,
        val title: String,
        val asks: List<String>,
        val output: String,
        /** The recipe's template, or null when it has none. */
        val template: String? = null,
    )

    /** What to do with a request, and who on the line it asks for. */
    data class Pick(
        val recipe: Offered? = null,
        val say: String? = null,
        val extra: String = "",
        val every: List<Offered> = emptyList(),
        val away: List<String> = emptyList(),
    )

    /** A helper picked for some work, and the reason it was picked. */
    data class Choice(val machine: HelperLink, val why: String)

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
    // The quick client has a 3 s connect and 8 s read, so one silent helper can't hold a heartbeat
    // or update send for long.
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
        // Only the newest 200 lines are loaded, so notices older than those can repeat.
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
        // A helper with no saved inventory still gets an "away" entry. A saved one reads online
        // unless the helper is known to be offline.
        if (e == null) InventoryEntry(
            name = h.name, status = "away",
        ) else e.copy(status = if (online(h) == false) "away" else "online")
    }

    private fun entryFrom(h: HelperLink, o: JsonObject, recipes: List<Offered>, now: Long): InventoryEntry {
        // The machine's own report comes first; otherwise one is built from
        // what is known about the helper.
        o["inventory"]?.let(Inventory::decode)?.let {
            // The configured name replaces whatever name the report carries.
            return it.copy(name = h.name, status = "online", lastSeen = now)
        }
        return InventoryEntry(
            name = h.name,
            build = builds[h.name],
            capabilities = (skills[h.name] ?: emptySet()).sorted(),
            recipes = recipes.map { r -> RecipeInfo(r.asks.firstOrNull() ?: "/${r.name}", r.title, r.name, r.output) },
        ).copy(name = h.name, status = "online", lastSeen = now)
    }

    /** Writes the inventory back only when it changed since the last write
     *  (timestamps aside), unless forced. A failed write stays unmarked. */
    private fun saveInventory(force: Boolean = false) {
        val ordered = all.mapNotNull { inventory[it.name] }
        // The shape is compared with lastSeen zeroed, so a beat that only moves timestamps writes
        // nothing. inventorySaved keeps this shape, not the text written.
        val shape = Inventory.toText(ordered.map { it.copy(lastSeen = 0L) })
        if (shape == inventorySaved && !force) return
        runCatching { inventoryFile.writeText(Inventory.toText(ordered)) }
            .onSuccess { inventorySaved = shape }
            .onFailure { note("helpers: couldn't save the inventory: ${it.message}") }
    }

    /** An offline helper has no verdict. */
    fun verdict(h: HelperLink): Verdict? =
        if (online(h) == false) null else LoadNow.verdict(loads[h.name]?.now)

    // An offline helper, or one with no verdict, ranks as level 0.
    private fun level(h: HelperLink): Int = verdict(h)?.level ?: 0

    // Helpers whose state is still unknown are included. Only known-offline ones are left out.
    fun loadsJson(): String = LoadNow.encode(
        all.mapNotNull { h ->
            loads[h.name]?.takeIf { online(h) != false }?.let { h.name to it }
        }.toMap()
    )

    fun online(h: HelperLink): Boolean? = state[h.name]?.first

    /** Every helper as one JSON object: reachability, skills, build, update progress and inventory. */
    fun team(): String = JsonArray(all.map { h ->
        buildJsonObject {
            put("name", h.name)
            // An unparseable URL gives an empty host rather than failing the whole list.
            put("host", runCatching { URI(h.url).host }.getOrNull() ?: "")
            put("state", when (online(h)) { true -> "up"; false -> "away"; null -> "?" })
            put("skills", (skills[h.name] ?: emptySet()).sorted().joinToString(","))
            put("build", builds[h.name] ?: "")
            put("buildTime", buildTimes[h.name] ?: "")
            if (updates[h.name]?.state == "no-updater") {
                put("updateState", "no-updater")
            } else config.updateWant?.let { want ->
                val r = updates[h.name]
                // 1_800_000 ms is 30 minutes after the want was made. A settled update shows no
                // update fields after that, but an unsettled one always shows them.
                val settled = r != null && r.id == want.id && r.state == "done"
                // A settled update stays visible for 30 minutes after it was wanted.
                if (!settled || System.currentTimeMillis() - want.at < 1_800_000L) {
                    // The relative time is stripped so the text stays the same from one call to
                    // the next.
                    put("update", AGO.replace(
                        Update.line(h.name, online(h), builds[h.name], r, want).removePrefix(h.name + ": "), ""))
                    put("updateState", when {
                        online(h) == false -> ""
                        r != null && r.id == want.id ->
                            if (r.state == "requested" && !r.updater) "failed" else r.state
                        r != null && !r.updater -> "failed"
                        else -> "requested"
                    })
                }
            }
            inventory[h.name]?.let { e ->
                put("inventory", Inventory.encode(e.copy(recipes = emptyList(), repos = emptyList(), lastSeen = 0L)))
            }
            inventory[h.name]?.let { e ->
                put("facts", Inventory.compact(e.facts))
                put("recipes", e.recipes.joinToString(" ") { it.name })
                put("repos", e.repos.size.toString())
            }
        }
    }).toString()

    // ── Enrollment ──

    suspend fun add(code: String): Result<Pair<HelperLink, String>> = runCatching {
        val h = HelperCode.decode(code) ?: error("That isn't a helper code (it starts with dorvavio-helper:1:).")
        val resp = post(h.url, "claim", buildJsonObject { put("token", h.token) })
        val name = resp["name"]?.jsonPrimitive?.content ?: h.name
        val link = HelperLink(name, h.url)
        // The helper is stored before the reply text is returned, so a claimed helper is kept even
        // if the caller stops.
        config.putHelper(link)
        note("helpers: added ${link.name} at ${link.url}")
        link to (resp["text"]?.jsonPrimitive?.content ?: "")
    }

    /** Hit a verb on a helper. Failures come back as readable text, never a throw. */
    suspend fun ask(h: HelperLink, op: String, args: Map<String, String> = emptyMap()): String =
        runCatching {
            val resp = post(h.url, op, buildJsonObject { args.forEach { (k, v) -> put(k, v) } })
            resp["text"]?.jsonPrimitive?.content ?: "(no answer)"
        }.getOrElse { e ->
            note("helpers: ${h.name} $op failed: ${e.message}")
            // Only connection failures read as offline. Other errors, refusals included, show
            // their message.
            if (e is ConnectException || e is SocketTimeoutException || e is NoRouteToHostException)
                "${h.name} is offline (asleep, or Dorvavio Home isn't running there)."
            else "${h.name}: ${e.message}"
        }

    /** Like [ask], but also hands back the reply's id, and lets failures throw. */
    suspend fun askFull(h: HelperLink, op: String, args: Map<String, String>): Pair<String, String?> {
        val resp = post(h.url, op, buildJsonObject { args.forEach { (k, v) -> put(k, v) } })
        return (resp["text"]?.jsonPrimitive?.content ?: "(no answer)") to resp["id"]?.jsonPrimitive?.content
    }

    /** This helper's channel events, read from its outbox. */
    suspend fun channelEvents(h: HelperLink): List<JsonObject> =
        (post(h.url, "claude.outbox", JsonObject(emptyMap()))["events"] as? JsonArray ?: emptyList())
            .map { it.jsonObject }

    /** Run one offered recipe on its helper and return (html, reply); an unreachable helper gets an explanation. */
    suspend fun run(r: Offered): Pair<String?, String> = runCatching {
        // The slow client allows a 6-minute read for long recipe runs.
        val o = post(r.helper.url, "recipe.run", buildJsonObject { put("name", r.name) }, slow)
        o["html"]?.jsonPrimitive?.content to (o["text"]?.jsonPrimitive?.content ?: "(no answer)")
    }.getOrElse { null to if (it is IOException) "${r.helper.name} is offline (asleep, or Dorvavio Home isn't running there)." else "${r.helper.name}: ${it.message}" }

    /** Send one op with its args to a helper and return its JSON reply. The call is a
     *  `POST /v1/<op>` signed with this Chief's key ([HelperAuth.payload]); what the Chief
     *  says about itself ([from]) rides along as `_from`. A refusal throws with its reason. */
    private suspend fun post(url: String, op: String, args: JsonObject,
                             client: OkHttpClient = http): JsonObject = withContext(Dispatchers.IO) {
        // Map plus replaces a caller argument named "_from" with this Chief's own.
        val body = json.encodeToString(
            JsonObject.serializer(),
            JsonObject(args + ("_from" to JsonObject(from().mapValues { JsonPrimitive(it.value) }))),
        ).toByteArray()
        // The signature covers the op, this timestamp and the exact body bytes, so the body must
        // not be re-encoded after signing.
        val at = System.currentTimeMillis()
        val request = Request.Builder().url("${url.trimEnd('/')}/v1/$op")
            .header("X-Dorvavio-Key", identity.publicKeyHex)
            .header("X-Dorvavio-Time", at.toString())
            .header("X-Dorvavio-Sig", Hex.encode(identity.sign(HelperAuth.payload(op, at, body))))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use {
            // The body is parsed before the status is checked, so a refusal's "error" field
            // becomes the thrown message. A non-JSON body, even on a 2xx, throws "HTTP <code>".
            val o = runCatching { json.decodeFromString(JsonObject.serializer(), it.body?.string().orEmpty()) }.getOrNull()
            if (!it.isSuccessful || o == null) error(o?.get("error")?.jsonPrimitive?.content ?: "HTTP ${it.code}")
            o
        }
    }

    /** One heartbeat call ([HelperOps.RECIPES]): the helper's whole status, or null when it doesn't answer. */
    private suspend fun ping(h: HelperLink): JsonObject? =
        runCatching { post(h.url, HelperOps.RECIPES, JsonObject(emptyMap()), quick) }.getOrNull()

    suspend fun heartbeat(): Unit = coroutineScope {
        val fresh = all.map { h -> async { h to ping(h) } }.awaitAll()
        val offers = ArrayList<Offered>()
        var changed = false
        val asked = ArrayList<String>()
        for ((h, o) in fresh) {
            val was = state[h.name]?.first
            state[h.name] = (o != null) to System.currentTimeMillis()
            // The first beat that sees a helper sets its state without counting as a change. Only
            // a flip from a known state is noted.
            if (was != null && was != (o != null)) {
                changed = true
                note("helpers: ${h.name} is ${if (o != null) "back" else "away"}")
            }
            if (o != null) {
                // The assignment inside let yields Unit, not null, so the remove runs only when
                // the build is missing or blank, and a stale build is dropped.
                o["build"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    ?.let { builds[h.name] = it } ?: builds.remove(h.name)
                o["buildTime"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                    ?.let { buildTimes[h.name] = it } ?: buildTimes.remove(h.name)
                // Skills are replaced as a whole. A reply with no "skills" array leaves an empty
                // set, not null, so routeScore gives that helper 0 instead of the 1 kept for
                // helpers never heard from.
                skills[h.name] = ((o["skills"] as? JsonArray) ?: emptyList()).map { it.jsonPrimitive.content }.toSet()
                // known keeps an offline helper's last list, because away() reads it while that
                // helper is down.
                val mine = offeredFrom(h, o).also { known[h.name] = it }
                offers.addAll(mine)
                inventory[h.name] = entryFrom(h, o, mine, System.currentTimeMillis())
                LoadNow.decodeOne(o["load"])?.let { l ->
                    loads.compute(h.name) { _, old -> LoadNow.add(old, l.copy(at = System.currentTimeMillis())) }
                }
                (o["update"] as? JsonObject)?.let { u ->
                    updates[h.name] = Update.Report.from(u.mapValues { it.value.jsonPrimitive.content })
                }
                // An update request is taken once per request id.
                o["askUpdate"]?.jsonPrimitive?.content
                    ?.takeIf { Regex("w\\d{1,20}").matches(it) && config.updateAskSeen(h.name) != it }
                    ?.let {
                        config.updateAskSeen(h.name, it)
                        asked.add(h.name)
                    }
                // Questions asked in the window since the last one seen, oldest first.
                val seen = config.windowAskSeen(h.name)
                ((o["asks"] as? JsonArray) ?: emptyList())
                    .mapNotNull { it as? JsonObject }
                    .mapNotNull { a ->
                        val id = a["id"]?.jsonPrimitive?.content ?: ""
                        val t = a["text"]?.jsonPrimitive?.content ?: ""
                        // toLongOrNull drops ids too big for a Long, so a 20-digit id past
                        // Long.MAX_VALUE is ignored.
                        id.removePrefix("a").toLongOrNull()?.let { n -> Triple(n, id, t) }
                    }
                    .filter { (n, id, t) -> Regex("a\\d{1,20}").matches(id) && n > seen && CommandLog.windowAskable(t) }
                    .sortedBy { it.first }
                    .forEach { (n, _, t) ->
                        config.windowAskSeen(h.name, n)
                        windowAsked.add(h.name to t.trim())
                    }
            }
        }
        // Any helper that asks starts a new unforced update of every helper to "main", and one
        // notice names all the helpers that asked in this beat.
        if (asked.isNotEmpty()) {
            askNews.add("\u21aa\ufe0f /update asked from the Dorvavio Home window on ${asked.joinToString(" and ")}.\n" + update("main", false))
        }
        // An online/away change forces a write even when the stored shape is unchanged.
        saveInventory(changed)
        // This stamp is set even when every helper is away, so recipes() then serves an empty list
        // for two minutes.
        offered = System.currentTimeMillis() to offers
        val want = config.updateWant ?: run {
            saveUpdates()
            return@coroutineScope
        }
        // Only reachable helpers that have not yet reported the wanted update, or that have no updater.
        fresh.filter { (h, o) -> o != null && updates[h.name]?.let { it.id == want.id || it.state == "no-updater" } != true }
            .map { (h, _) -> async { runCatching { sendUpdate(h, want) } } }
            .awaitAll()
        saveUpdates()
    }

    /** Sends the update want to one helper and stores the report it answers with, if any. */
    internal suspend fun sendUpdate(h: HelperLink, want: Update.Want) {
        val o = post(h.url, "update.request", buildJsonObject { put("want", want.line()) }, quick)
        (o["update"] as? JsonObject)?.let { updates[h.name] = Update.Report.from(it.mapValues { (_, v) -> v.jsonPrimitive.content }) }
    }

    suspend fun update(ref: String, force: Boolean): String {
        val want = Update.Want.fresh(ref, force)
        config.updateWant = want
        note("helpers: update ${want.id} to $ref${if (force) " (forced)" else ""}")
        // Each send is wrapped so an unreachable helper is skipped and doesn't fail the scope. Its
        // line reports it from what is already known.
        coroutineScope {
            all.map { h ->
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
        all.joinToString("\n") { h -> Update.line(h.name, online(h), builds[h.name], updates[h.name], want) }

    /** Lines for helpers whose report on the current update is done or failed, each told once.
     *  A done report waits until the helper's build starts with the reported commit. */
    fun updateNews(): List<String> {
        val want = config.updateWant ?: return emptyList()
        return all.mapNotNull { h ->
            val r = updates[h.name]?.takeIf { it.id == want.id && it.state in setOf("done", "failed") } ?: return@mapNotNull null
            // A done report is held back until the running build starts with the first 7
            // characters of its commit. It shows once the helper has restarted on it.
            if (r.state == "done" && !(builds[h.name]?.startsWith(r.commit.take(7)) ?: false)) return@mapNotNull null
            // Only the first report per want id and helper gets through. A failed append is
            // ignored, so after a restart that notice may be told again.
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
        // The file is rewritten only when its text differs. An unreadable file counts as
        // different.
        if (runCatching { updatesFile.readText() }.getOrNull() == text) return
        runCatching { updatesFile.writeText(text) }
    }

    /** The recipes a helper offers, read from its "recipes" array. */
    private fun offeredFrom(h: HelperLink, o: JsonObject): List<Offered> =
        ((o["recipes"] as? JsonArray) ?: emptyList()).map { it.jsonObject }.map { r ->
            Offered(
                h,
                r["name"]!!.jsonPrimitive.content,
                r["title"]?.jsonPrimitive?.content ?: "",
                ((r["asks"] as? JsonArray) ?: emptyList()).map { it.jsonPrimitive.content },
                r["output"]?.jsonPrimitive?.content ?: "text",
                r["template"]?.jsonPrimitive?.content
            )
        }

    // ── Recipe discovery ──

    /** Recipes your enrolled helpers are offering; the cache is reused for two minutes unless [fresh]. */
    suspend fun recipes(fresh: Boolean = false): List<Offered> {
        if (!fresh && System.currentTimeMillis() - offered.first < 120_000L) return offered.second
        heartbeat()
        return offered.second
    }

    suspend fun recipeFor(said: String, home: String? = null): Pick? {
        // Trailing punctuation is dropped and case folded, so "Backup!" matches "backup".
        val t = said.trim().lowercase().trimEnd('.', '!', '?')
        if (t.isEmpty() || t.length > 2000) return null
        val word = t.substringBefore(' ')
        var offers = recipes()
        
        // A slash command that matches nothing loaded reloads the recipes once.
        if (t.startsWith("/") && recipeMatching(offers, t).isEmpty() && recipeMatching(offers, word).isEmpty()) offers = recipes(true)

        // Conversational recipes take the computer's name as the first word after the recipe.
        // On a single computer they answer directly; on several the user is asked to choose.
        val claude = recipeMatching(offers, word).filter { it.output == "claude" }
        if (claude.isNotEmpty() && (t == word || t.startsWith("/"))) {
            val rest = said.trim().substringAfter(' ', "").trim()
            val first = rest.substringBefore(' ').lowercase()
            val several = claude.map { it.helper.name }.distinct().size > 1
            claude.firstOrNull { o ->
                first.isNotEmpty() && Helpers.names(o.helper.name).any {
                    // A prefix is accepted only when several helpers offer the recipe and at least
                    // 2 letters are typed. With one helper, the whole rest is passed as the extra
                    // text.
                    it == first || (several && first.length >= 2 && it.startsWith(first))
                }
            }?.let {
                return Pick(recipe = it, extra = rest.substringAfter(' ', "").trim())
            }
            if (claude.map { it.helper.name }.distinct().size == 1)
                return Pick(recipe = claude.first(), extra = rest)
            val say = buildString {
                append("$word is on ")
                append(claude.joinToString(" and ") { o -> o.helper.name })
                append(". Say which: $word ")
                append(Helpers.initials(claude.first().helper.name))
                append(" …")
            }
            return Pick(say = say)
        }
        // This limit comes after the conversational check, so long free text still reaches a
        // claude recipe.
        if (t.length > 60) return null
        val matched = recipeMatching(offers, t)

        // A single word after the recipe names the computer to run it on.
        val machine = t.substringAfter(' ', "").trim().let { m -> if (matched.isEmpty() && m.isNotEmpty() && !m.contains(' ')) m else null }
        val hits = matched.ifEmpty { if (machine != null) recipeMatching(offers, word) else listOf() }
        val gone = recipeMatching(away(), t).ifEmpty { recipeMatching(away(), word) }
        if (hits.isEmpty()) {
            if (gone.isEmpty()) return null
            // Without a slash, only an exact recipe name reports an away computer.
            if (!t.startsWith("/") && matched.isEmpty() && gone.none { r -> r.asks.any { it.removePrefix("/") == t } }) return null
            return Pick(say = awaySay(gone))
        }
        if (machine == null) {
            if (hits.map { it.helper.name }.distinct().size == 1)
                return Pick(recipe = hits.first())
            // Recipes from one template: some run on every computer, machine-bound ones need a
            // choice, and the rest go to the helper with the lowest level.
            hits.map { it.template }.distinct().singleOrNull()?.let { tpl ->
                if (tpl in EVERY_MACHINE)
                    return Pick(
                        every = hits.distinctBy { it.helper.name },
                        away = gone.map { it.helper.name }.distinct() - hits.map { it.helper.name }.toSet())
                if (tpl !in MACHINE_BOUND)
                    return Pick(recipe = hits.minBy { level(it.helper) })
            }
            // hits is non-empty and each hit matched through its asks, so asks.first() exists.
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
            return Pick(recipe = it)
        }
        // The named computer has the recipe but is away.
        gone.filter { r -> Helpers.names(r.helper.name).any { it == machine || it.startsWith(machine) } }
            .let { if (it.isNotEmpty()) return Pick(say = awaySay(it)) }
        if (home != null && (Helpers.names(home).any { p -> p == machine || p.startsWith(machine) })) {
            // The named computer is the Home itself, which runs no recipes.
            return Pick(say = "$home is your Home, where Chief runs; recipes run on your helper computers (${hits.map { it.helper.name }.distinct().joinToString()}).")
        }
        val w = hits.first().asks.first()
        return Pick(say = "No computer called \"$machine\" has $w. It's on " + hits.map { it.helper.name }.distinct().joinToString() + ".")
    }

    /** The offers whose asks match W, with or without a leading slash. */
    private fun recipeMatching(l: List<Offered>, w: String): List<Offered> =
        l.filter { r -> r.asks.any { a -> a == w || a.removePrefix("/") == w.removePrefix("/") } }

    /** Says that the matching recipe lives only on helpers that are away right now. */
    private fun awaySay(l: List<Offered>): String {
        val names = l.map { it.helper.name }.distinct()
        return "${l.first().asks.first()} is on ${names.joinToString(" and ")}, which " +
            (if (names.size > 1) "are" else "is") +
            " away right now (asleep or off the network). It runs again once " +
            (if (l.size > 1) "one is" else "it's") + " back."
    }

    /** The recipes offered by helpers known to be offline. */
    fun away(): List<Offered> =
        all.filter { online(it) == false }.flatMap { known[it.name] ?: emptyList() }

    /** Helpers not known to be offline, best match for the kind of [what] first. */
    fun route(what: String, byLoad: Boolean = true): List<HelperLink> {
        val want = kindOf(what)
        val up = all.filter { online(it) != false }
        // Skill fit first, then the fewest other specialties, then (if byLoad) the lowest level.
        return up.sortedWith(
            compareByDescending<HelperLink> { routeScore(want, it) }
                .thenBy { routeSpecial(want, it) }
                .thenBy { if (byLoad) level(it) else 0 }
        )
    }

    /** Whether the helper's inventory lists [project]; null when no inventory is known. */
    fun hasRepo(h: HelperLink, project: String): Boolean? =
        inventory[h.name]?.let { e -> e.repos.any { it.name.equals(project, ignoreCase = true) } }

    /** The needs the helper lacks; empty when its skills are unknown. */
    private fun lacking(h: HelperLink, needs: Set<String>): Set<String> =
        skills[h.name]?.let { s -> needs - s } ?: emptySet()

    /** Resolve a friendly name to a link, failing helpfully. */
    fun named(name: String, project: String, needs: Set<String> = emptySet()): Result<Choice> = runCatching {
        val n = name.trim()
        // A prefix must be at least 3 characters and fit exactly one helper. An ambiguous prefix
        // gets the "no staff machine" error.
        val h = all.firstOrNull { it.name.equals(n, true) }
            ?: all.singleOrNull { n.length >= 3 && it.name.startsWith(n, true) }
            ?: throw IllegalStateException("There's no staff machine called \"$n\". Staff: " +
                all.joinToString { it.name }.ifEmpty { "none" } + ".")
        if (online(h) == false) throw IllegalStateException(
            "${h.name} is asleep or away (Dorvavio Home isn't answering there), so the handoff didn't " +
                "start. Wake it, or leave the machine out and I'll pick one.")
        // A named machine that can't do the work is rejected here, and the
        // reason says which machines can.
        val missing = lacking(h, needs)
        if (missing.isNotEmpty()) {
            val able = all.filter {
                // Helpers with unknown skills are left out of the list of machines that can do the
                // work, though lacking() alone would pass them.
                it != h && lacking(it, needs).isEmpty() && skills[it.name] != null
            }.map { it.name }
            throw IllegalStateException("${h.name} can't take $project work: " +
                "$project needs ${needs.joinToString(" and ")}, and " +
                "${h.name} hasn't got ${missing.joinToString(" or ")}." +
                (if (able.isEmpty()) "" else " ${able.joinToString(" or ")} has.") +
                " The handoff didn't start.")
        }
        Choice(h, "you asked for ${h.name}" + verdict(h)?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} right now: ${it.why}, so it may be slow)" }.orEmpty())
    }

    /** Handoff order: the preferred machine first when it's up, then the capable
     *  machines by level, those holding the `project` repo first among equals. */
    fun handoffOrder(project: String, brief: String, needs: Set<String> = emptySet(),
                     preferred: String? = null): List<Choice> {
        val own = preferred?.let { p -> all.firstOrNull { it.name.equals(p, true) } }
        val kind = kindOf("$project $brief")
        // Hard filter: a machine must have every needed skill; the repo is only a soft signal.
        val able = route("$project $brief", byLoad = false).filter {
            // The preferred machine is excluded here and added back at the front only when it is
            // up. With needs, helpers whose skills are unknown are dropped.
            it != own && lacking(it, needs).isEmpty() && (needs.isEmpty() || skills[it.name] != null)
        }
        // Both sorts are stable, so after sorting by level, repo holders still come first among
        // helpers at the same level.
        val byRepo = able.sortedWith(compareBy { if (hasRepo(it, project) == true) 0 else 1 })
        val rest = byRepo.sortedBy { level(it) }
        // Names the repo-holding machine that was passed over for a lower-level one.
        val passed = byRepo.firstOrNull().takeIf { it != rest.firstOrNull() }
            ?.let { p -> verdict(p)?.let { "${p.name} is ${it.word.lowercase()} (${it.why}), so " } }
            .orEmpty()
        val ownUp = own != null && online(own) != false
        val ownAway = if (own != null && !ownUp) "$project's machine ${own.name} is away, so " else ""
        val ownBusy = own?.let { verdict(it) }?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} right now: ${it.why})" }.orEmpty()
        return listOfNotNull(own?.takeIf { ownUp }?.let { Choice(it, "${it.name} is $project's machine$ownBusy") }) +
            rest.map { Choice(it, handoffWhy(ownAway, rest, ownUp, passed, needs, project, kind, it)) }
    }

    /** Resolve by name (case-insensitive: exact, then prefix, then substring);
     *  with no name, the only helper if there is exactly one, else null. */
    fun find(name: String?): HelperLink? = all.let { hs ->
        when {
            // Exact wins over prefix, and prefix over substring. Within each step, the first
            // helper in config order wins.
            !name.isNullOrBlank() ->
                hs.firstOrNull { it.name.equals(name, true) }
                    ?: hs.firstOrNull { it.name.startsWith(name, true) }
                    ?: hs.firstOrNull { it.name.contains(name, true) }
            hs.size == 1 -> hs.first()
            else -> null
        }
    }

    /** How well a helper fits WANT: 3 has that skill, 2 takes general work, 1 announced nothing, 0 another specialty. */
    private fun routeScore(want: String, h: HelperLink): Int {
        // An online helper that reported no skills has an empty set here, not null, so it scores
        // 0.
        val s = skills[h.name] ?: return 1            // no skills announced → eligible
        if (s.contains(want)) return 3
        if (s.contains("general")) return 2
        return 0                                       // wrong specialty
    }

    /** How many special skills a helper has besides WANT. */
    private fun routeSpecial(want: String, h: HelperLink): Int =
        (skills[h.name] ?: emptySet()).count { it in SPECIAL && it != want }

    /** Why H gets the handed-off work, as one plain sentence. */
    private fun handoffWhy(ownAway: String, rest: List<HelperLink>, ownUp: Boolean, passed: String,
                           needs: Set<String>, project: String, kind: String, h: HelperLink): String {
        val s = skills[h.name] ?: emptySet()
        val has = buildList {
            if (needs.isNotEmpty()) add(needs.joinToString(" and ") + " (what $project needs)")
            if (hasRepo(h, project) == true) add("the $project repo")
            if (kind != "general" && s.contains(kind) && !needs.contains(kind)) add("$kind tools")
        }
        val busy = verdict(h)?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} too: ${it.why})" } ?: ""
        // The passed-over note goes only on the first choice, and only when no preferred machine
        // is up to lead.
        return ownAway + (if (h == rest.first() && !ownUp) passed else "") +
            (if (has.isEmpty()) "${h.name} is up and takes general work"
             else "${h.name} has ${has.joinToString(" and ")}") + busy
    }

    companion object {
        private val MACHINE_BOUND: Set<String?> =
            setOf("machine", "space", "newest", "today", "changes", "script", null)
        private val EVERY_MACHINE = setOf("backup")
        private val SPECIAL = setOf("ios", "gpu")

        /** The default needs, from OwnerDefaults. */
        val DEFAULT_NEEDS: Map<String, Set<String>> get() = OwnerDefaults.needs

        /** Classify a task by what its text calls for: "ios", "gpu" or "general". */
        fun kindOf(what: String): String {
            // iOS words are checked first, so text that names both iOS and GPU work is "ios".
            if (Regex("(?i)\\b(ios|ipad|iphone|xcode|swift(ui)?|testflight|app ?store|macos|watchos|tvos|xcodegen)\\b").containsMatchIn(what)) return "ios"
            if (Regex("(?i)\\b(gpu|cuda|comfy(ui)?|stable diffusion|image generation|video|render(ing)?|train(ing)?|fine-?tun\\w*|lora|inference)\\b")
                    .containsMatchIn(what)) return "gpu"
            return "general"
        }

        /** A name's matchable forms: lowercased, its initials, and lowercased with everything
         * but letters and digits removed. */
        internal fun names(name: String): List<String> {
            return listOf(
                name.lowercase(),
                initials(name),
                name.lowercase().replace(Regex("[^a-z0-9]"), ""),
            )
        }

        /** Lowercased initials of a name: every capital letter, every lowercase letter that starts
         * a word, and digit runs kept whole. */
        internal fun initials(name: String) =
            Regex("[A-Z]|(?<![A-Za-z])[a-z]|[0-9]+").findAll(name)
                .joinToString("") { it.value }.lowercase()

    }
}
