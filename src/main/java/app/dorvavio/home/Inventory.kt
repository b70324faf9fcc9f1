package app.dorvavio.home

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The inventory catalog: its rules and its renderer.
 *
 * The schema, the encoding, the validation and the compact lines for every
 * text surface live in this one object.
 *
 * It knows ABOUT the machines, never how to GET there: plain values in, plain
 * values out, no Android, no SSH.
 */
object Inventory {

    /** The schema this build reads and writes. */
    const val SCHEMA = 1

    const val LOCAL = "local"
    const val CLOUD = "cloud"
    const val SERVICE = "service"

    val KINDS = setOf(LOCAL, CLOUD, SERVICE)
    const val ONLINE = "online"
    const val AWAY = "away"

    /** Tags are slugs: lowercase letters, digits, - or _, at most 32 characters. */
    private val TAG = Regex("^[a-z0-9][a-z0-9_-]{0,31}$")

    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** One entry as its JSON object. */
    fun encode(e: InventoryEntry): JsonElement = json.encodeToJsonElement(e)

    /** One entry from its JSON object, or null when the shape is not ours. */
    fun decode(o: JsonElement): InventoryEntry? =
        runCatching { json.decodeFromJsonElement<InventoryEntry>(o) }.getOrNull()

    /** The whole catalog as file text. */
    fun toText(entries: List<InventoryEntry>): String =
        json.encodeToString(ListSerializer(InventoryEntry.serializer()), entries)

    /**
     * Parse a catalog file. Unknown fields are ignored (a newer writer), a
     * file that is not a catalog yields the empty catalog: a bad file degrades
     * the feature instead of breaking it.
     */
    fun fromText(text: String): List<InventoryEntry> =
        runCatching { json.decodeFromString(ListSerializer(InventoryEntry.serializer()), text) }
            .getOrDefault(emptyList())

    /**
     * Everything wrong with one entry. Empty is valid. Capabilities are only
     * checked for their form as tags, not against a fixed vocabulary.
     */
    fun problems(e: InventoryEntry): List<String> = buildList {
        if (e.name.isBlank()) add("no name")
        if (e.kind !in KINDS) add("kind \"${e.kind}\" isn't one of ${KINDS.joinToString()}")
        if (e.status != ONLINE && e.status != AWAY) add("status \"${e.status}\" isn't online or away")
        e.capabilities.filterNot { it.matches(TAG) }.forEach {
            add("capability \"$it\" isn't a tag (lowercase letters, digits, - or _)")
        }
        if (e.schema > SCHEMA) add("schema ${e.schema} is newer than this build's $SCHEMA")
    }

    // ── tags: derivation and the configured override ────────────────────
    //
    // Declaring tags is optional: with nothing set they are derived from what
    // the collector measured, a box with Xcode READS as ios, an NVIDIA GPU box
    // as gpu. The configured string is a COMMA-SEPARATED list with one rule:
    // bare names REPLACE the derived set, +name or -name keep it and add to it
    // or take from it. So "+gpu" reads "what it is, and a GPU box" while "gpu"
    // alone reads a GPU box and nothing else, and "-docker" drops docker even
    // with docker installed.

    /** What these measurements READ as, with nothing declared: shown as the default. */
    fun derivedTags(f: Facts): Set<String> = buildSet {
        if (f.xcode != null) add("ios")
        if (f.gpus.any { it.vendor == "nvidia" }) add("gpu")
        if (f.androidSdk != null) add("android")
        if (f.docker != null) add("docker")
        if (f.cargo != null) add("rust")
        if (f.uv != null) add("uv")
        add("general")
    }

    /** The helper's labels: the declared names, or the derived set with its +/- adjustments. */
    fun tags(f: Facts, configured: String?): Set<String> = tagsFrom(configured) { f }

    /**
     * The same rule with the facts fetched only when needed: a declaration of
     * bare names wins outright and never asks for them.
     */
    fun tagsFrom(configured: String?, facts: () -> Facts): Set<String> {
        val parts = (configured ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return derivedTags(facts())
        val bases = parts.filterNot { it.startsWith("+") || it.startsWith("-") }
        // Bare names stand ALONE; only adjustment-only lines adjust the default.
        val tags = LinkedHashSet(if (bases.isNotEmpty()) bases.toSet() else derivedTags(facts()))
        for (p in parts) when {
            p.startsWith("+") -> p.drop(1).takeIf { it.isNotEmpty() }?.let { tags.add(it) }
            p.startsWith("-") -> tags.remove(p.drop(1))
        }
        return tags
    }

    /**
     * One checkbox flipped, and the line to save. A line with bare names stays
     * a full list: the tag is added or dropped, and dropping the last one
     * leaves `-tag`, since an empty list would fall back to the derived set.
     * An adjustment-only line gets `+tag` or `-tag` only where the derived set
     * disagrees. An empty line is null: nothing configured, the derived tags apply.
     */
    fun toggled(configured: String?, tag: String, on: Boolean, f: Facts): String? {
        val parts = (configured ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val keep = parts.filterNot { it == tag || it == "+$tag" || it == "-$tag" }
        val replace = parts.any { !it.startsWith("+") && !it.startsWith("-") }
        val out = when {
            replace -> if (on) keep + tag else keep.ifEmpty { listOf("-$tag") }
            on -> if (tag in derivedTags(f)) keep else keep + "+$tag"
            else -> if (tag in derivedTags(f)) keep + "-$tag" else keep
        }
        return out.joinToString(",").ifEmpty { null }
    }

    // ── the surface ─────────────────────────────────────────────────────
    //
    // Group titles and the lines under them are decided here once, so the
    // surfaces built on these groups cannot disagree about them.

    private fun gb10(v: Long): String = "${v / 10}.${v % 10}"

    /** A group of facts lines: the heading and the lines under it. */
    data class DirGroup(val title: String, val lines: List<DirLine>)

    /**
     * One fact line. [tag] marks the capability tag a line stands for; [recipe]
     * names the recipe a line belongs to.
     */
    data class DirLine(
        val name: String,
        val value: String,
        val tag: String? = null,
        val recipe: String? = null,
    )

    /**
     * Group and label ONE machine's facts as lines. Empty groups are dropped,
     * not shown as headings over nothing.
     */
    fun directory(e: InventoryEntry, repos: Int = e.repos.size): List<DirGroup> {
        val f = e.facts

        val hardware = buildList {
            f.cpu?.let { add(DirLine("Chip", it)) }
            f.gpus.filter { it.model != f.cpu }.forEach { g ->
                val vram = g.vramMb?.let { " · ${(it + 512) / 1024} GB" } ?: ""
                add(DirLine("GPU", g.model + vram, tag = if (g.vendor == "nvidia") "gpu" else null))
            }
            f.cores?.let { add(DirLine("Cores", it.toString())) }
            f.ramGb?.let { add(DirLine("Memory", "${it} GB")) }
        }

        val memNow = f.memory?.let { m ->
            listOf(
                DirLine("Available", "${gb10(m.freeGb10)} of ${gb10(m.totalGb10)} GB"),
                DirLine(
                    "Swap",
                    if (m.swapGb10 == 0L) "none"
                    else "${gb10(m.swapUsedGb10)} of ${gb10(m.swapGb10)} GB used",
                ),
            )
        }.orEmpty()

        val disks = f.disks.map { d ->
            val pct = if (d.sizeGb > 0) d.usedGb * 100 / d.sizeGb else 0
            val fs = if (d.fs.isNotEmpty() && d.fs != "?") " · ${d.fs}" else ""
            DirLine(d.mount, "${d.freeGb} GB free of ${d.sizeGb} GB ($pct% used)$fs")
        }
        val drives = f.drives.map { d ->
            DirLine("Drive ${d.name}", listOf("${d.sizeGb} GB", d.model).filter { it.isNotBlank() }.joinToString(" · "))
        }

        val system = listOfNotNull(
            f.os?.let { DirLine("OS", it) },
            f.arch?.let { DirLine("Architecture", it) },
        )

        val buildTools = listOfNotNull(
            f.xcode?.let { DirLine("Xcode", major(it), tag = "ios") },
            f.androidSdk?.let { DirLine("Android SDK", "installed", tag = "android") },
            f.docker?.let { DirLine("Docker", major(it), tag = "docker") },
        )

        val languages = listOfNotNull(
            f.python?.let { DirLine("Python", major(it)) },
            f.node?.let { DirLine("Node", major(it)) },
            f.cargo?.let { DirLine("Rust (cargo)", major(it), tag = "rust") },
            f.uv?.let { DirLine("uv", major(it), tag = "uv") },
        )

        val backup = f.backup?.let { b ->
            listOf(DirLine("Last backup", Backup.line(b))) + b.detail.map { DirLine("", it) }
        }.orEmpty()

        val other = f.extra.map { (k, v) -> DirLine(k, v) }

        val projects = if (repos > 0) listOf(DirLine("Repos", "$repos checked out")) else emptyList()

        val recipes = e.recipes.map { r ->
            DirLine(r.command, r.description, recipe = r.name.ifEmpty { null })
        }

        return listOf(
            DirGroup("Hardware", hardware),
            DirGroup("Memory now", memNow),
            DirGroup("Disks", disks + drives),
            DirGroup("System", system),
            DirGroup("Build tools", buildTools),
            DirGroup("Languages", languages),
            DirGroup("Backup", backup),
            DirGroup("Other", other),
            DirGroup("Projects", projects),
            DirGroup("Recipes", recipes),
        ).filter { it.lines.isNotEmpty() }
    }

    /**
     * Group the STAFF by what they can DO (not by one machine): which helper runs
     * iOS builds, which runs models. Empty groups are dropped.
     */
    fun byCapability(entries: List<InventoryEntry>, repos: Map<String, Int> = emptyMap()): List<DirGroup> {
        fun who(pick: InventoryEntry.() -> Boolean) = entries.filter(pick).map { it.name }
        fun line(name: String, names: List<String>) =
            if (names.isEmpty()) null else DirLine(name, if (entries.size > 1 && names.size == entries.size) "all ${names.size}" else names.joinToString(", "))

        val buildApps = listOfNotNull(
            line("iOS and tvOS (Xcode)", who { capabilities.contains("ios") }),
            line("Android (SDK)", who { capabilities.contains("android") }),
            line("Docker images", who { capabilities.contains("docker") }),
        )
        val runModels = listOfNotNull(
            line("GPU work", who { capabilities.contains("gpu") }),
        )
        val generalWork = listOfNotNull(
            line("Handoffs and questions", who { capabilities.contains("general") }),
            line("Python", who { facts.python != null }),
            line("Node", who { facts.node != null }),
        )

        // Tags the grouped lines above do not already speak: declared tags a
        // person can search by (private-network, staging, cheap…) get a heading
        // of their own instead of vanishing between the known groups. Sorted so
        // the order is stable.
        val known = setOf("ios", "android", "docker", "gpu", "general")
        val otherTags = entries.flatMap { it.capabilities }.distinct().filter { it !in known }.sorted()
            .mapNotNull { t -> line(t, who { capabilities.contains(t) }) }

        // Recipes are a capability headline: the thing a node can DO. Group by
        // command, so the same recipe on three machines is one line, not three.
        val recipeCommands = entries.flatMap { it.recipes }.map { it.command }.distinct().sorted()
            .mapNotNull { c -> line(c, who { recipes.any { r -> r.command == c } }) }

        // How many projects: a count line per node that has any.
        val projects = entries.mapNotNull { e ->
            val n = repos[e.name] ?: e.repos.size
            if (n > 0) DirLine("$n repos", e.name) else null
        }

        return listOf(
            DirGroup("Build apps", buildApps),
            DirGroup("Run models", runModels),
            DirGroup("General work", generalWork),
            DirGroup("Other tags", otherTags),
            DirGroup("Recipes", recipeCommands),
            DirGroup("Projects", projects),
        ).filter { it.lines.isNotEmpty() }
    }

    /** A plain-text render of directory groups, a readable title on top. */
    fun text(title: String, groups: List<DirGroup>): String {
        val lines = listOf(title) + groups.flatMap { g ->
            listOf(g.title) + g.lines.map { "  ${it.name}: ${it.value}" }
        }
        return lines.joinToString("\n")
    }

    private fun major(v: String) = v.split(".").take(2).joinToString(".")

    /**
     * Capabilities as one line: "macOS arm64 · 10 cores · 16 GB RAM · M1 Pro 16 GB
     * · Docker 29.3 · Xcode 16.4".
     *
     * [cpu] spells the chip out ("Apple M4 (10 cores)" instead of a bare "10
     * cores").
     */
    fun compact(f: Facts, cpu: Boolean = false): String {
        val parts = mutableListOf<String>()
        listOfNotNull(f.os, f.arch).joinToString(" ").takeIf(String::isNotEmpty)?.let { parts.add(it) }
        when {
            cpu && f.cpu != null -> parts.add(f.cpu + (f.cores?.let { " ($it cores)" } ?: ""))
            f.cores != null -> parts.add("${f.cores} cores")
        }
        f.ramGb?.let { parts.add("$it GB RAM") }
        f.gpus.forEach { parts.add(it.model + (it.vramMb?.let { v -> " ${(v + 512) / 1024} GB" } ?: "")) }
        f.docker?.let { parts.add("Docker ${major(it)}") }
        f.xcode?.let { parts.add("Xcode ${major(it)}") }
        f.androidSdk?.let { parts.add("Android SDK") }
        f.python?.let { parts.add("Python ${major(it)}") }
        f.node?.let { parts.add("Node ${major(it)}") }
        f.cargo?.let { parts.add("Rust ${major(it)}") }
        f.uv?.let { parts.add("uv ${major(it)}") }
        // whatever else was measured
        f.extra.forEach { (k, v) -> parts.add("$k $v") }
        return parts.joinToString(" · ")
    }

    /**
     * The measured room a machine has NOW: free memory and swap in use, free
     * space on every disk, the drives, and the last backup.
     */
    fun now(f: Facts): String {
        val parts = mutableListOf<String>()
        f.memory?.let { m ->
            parts.add("memory ${gb10(m.freeGb10)} of ${gb10(m.totalGb10)} GB free" +
                if (m.swapUsedGb10 > 0) ", ${gb10(m.swapUsedGb10)} GB in swap" else "")
        }
        f.disks.forEach { parts.add("${it.mount} ${it.freeGb} of ${it.sizeGb} GB free") }
        f.drives.forEach { parts.add("drive ${it.name} ${it.sizeGb} GB ${it.model}".trim()) }
        f.backup?.let { parts.add("backup ${Backup.line(it)}") }
        return parts.joinToString(" · ")
    }

    private fun ago(ms: Long, now: Long): String {
        val s = (now - ms) / 1000
        return when {
            ms <= 0 -> "never seen"
            s < 90 -> "seen $s s ago"
            s < 5400 -> "seen ${s / 60} min ago"
            s < 172800 -> "seen ${s / 3600} h ago"
            else -> "seen ${s / 86400} days ago"
        }
    }

    /**
     * The inventory as one string, a block per node. Repos are capped at 40
     * and sessions at 15.
     */
    fun text(
        entries: List<InventoryEntry>,
        now: Long = System.currentTimeMillis(),
        loads: Map<String, Load> = emptyMap(),
    ): String {
        if (entries.isEmpty()) return "The inventory is empty: no staff machines yet. /helpers explains how to add one."
        return "🗂 Inventory: ${entries.size} node${if (entries.size == 1) "" else "s"}\n\n" +
            entries.joinToString("\n\n") { e ->
                buildString {
                    append("${if (e.kind == LOCAL) "💻" else "\u2601\ufe0f"} ${e.name} · ${e.kind} · ${e.status} · ${ago(e.lastSeen, now)}")
                    // The build this machine reports, when it reports one.
                    e.build?.let { append(" · build $it") }
                    val caps = e.capabilities.joinToString().ifEmpty { "none reported" }
                    append("\n  capabilities: $caps")
                    val facts = compact(e.facts, cpu = true).ifEmpty { "none reported (an older build, or it hasn't answered yet)" }
                    append("\n  facts: $facts")
                    now(e.facts).takeIf(String::isNotEmpty)?.let { append("\n  now: $it") }
                    // The DERIVED load line rides after the snapshot, only for an
                    // online node and only when it has a verdict.
                    loads[e.name]?.takeIf { e.status == ONLINE }
                        ?.let { l -> LoadNow.verdict(l, now)?.let { LoadNow.text(l, now) } }
                        ?.let { append("\n  load: $it") }
                    if (e.recipes.isNotEmpty()) {
                        append("\n  recipes: ")
                        append(e.recipes.joinToString { "${it.command} (${it.description})" })
                    }
                    if (e.repos.isNotEmpty()) {
                        append("\n  repos: ")
                        // at most 40 repos, then a count of the rest
                        append(e.repos.take(40).joinToString { "${it.name}${it.branch?.let { b -> " [$b]" } ?: ""} ${it.path}" })
                        if (e.repos.size > 40) append(", … ${e.repos.size - 40} more")
                    }
                    if (e.sessions.isNotEmpty()) {
                        append("\n  sessions: ")
                        append(e.sessions.take(15).joinToString { "${it.name} (${it.state})" })
                    }
                }
            }
    }
}
