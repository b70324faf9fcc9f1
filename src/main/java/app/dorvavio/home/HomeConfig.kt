package app.dorvavio.home

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.Properties

/** Folder-backed config, reloaded whenever the file changes on disk. */
class HomeConfig(val dir: File) {
    private val file = File(dir, "home.properties")
    private val props = Properties()
    /**
     * -1 can never match a real timestamp or the 0 used for a missing file, so the first access
     * always loads.
     */
    private var loaded = -1L

    /**
     * Synchronized on the same monitor as put, so a clear-and-reload can't interleave with a
     * read-modify-write.
     */
    @Synchronized
    private fun loadedProps(): Properties {
        // A missing file counts as mtime 0. Any change in mtime reloads, and clearing first makes
        // keys deleted on disk disappear here too.
        val m = if (file.exists()) file.lastModified() else 0L
        if (m != loaded) {
            props.clear()
            if (file.exists()) file.inputStream().use { props.load(it) }
            loaded = m
        }
        return props
    }

    /**
     * Every read goes through the mtime check, so outside edits show up on the next access.
     */
    private fun get(key: String): String? = loadedProps().getProperty(key)

    /** The pubkey that owns this brain. */
    var owner: String?
        get() = get("owner")
        set(v) = put("owner", v)

    /** The home garden this brain lives for. */
    var homeGarden: String?
        get() = get("homeGarden")
        set(v) = put("homeGarden", v)

    /** The garden device signals go to on a motion/doorbell. */
    var notifyGarden: String?
        get() = get("notifyGarden")
        set(v) = put("notifyGarden", v)

    /** Local model + Ollama host — config first, then the environment, then the defaults. */
    var model: String
        get() = get("model") ?: System.getenv("DORVAVIO_HOME_MODEL") ?: "gpt-oss:20b"
        set(v) = put("model", v)

    var ollama: String
        get() = get("ollama") ?: System.getenv("DORVAVIO_HOME_OLLAMA") ?: "http://127.0.0.1:11434"
        set(v) = put("ollama", v.trimEnd('/'))

    /** Folders to READ, one per line. */
    var readable: List<File>
        get() = (get("read") ?: "").split('\n').filter { it.isNotBlank() }.map(::File)
        set(v) = put("read", v.joinToString("\n") { it.path })

    /** searx instance for `search-web`. Blank = web search off. */
    var search: String?
        get() = get("search")
        set(v) = put("search", v?.trimEnd('/'))

    /** The ComfyUI endpoint for cartoons. */
    var comfy: String?
        get() = get("comfy")
        set(v) = put("comfy", v?.trimEnd('/'))

    /** The LOCAL embed model. */
    var embedModel: String
        get() = get("embedModel") ?: "nomic-embed-text"
        set(v) = put("embedModel", v)

    // --- Co-owners (shared tenancy) ---

    /** Authorize [pubkey] as a co-owner for [garden] (the owner gate lives at the call sites).
     *  A co-owner reaches ONLY this garden's home. */
    fun addCoowner(garden: String, pubkey: String) {
        // distinct() keeps one entry per pubkey. Adding an existing co-owner leaves the list
        // unchanged but still rewrites the file.
        put("coowner.$garden", (coowners(garden) + pubkey).distinct().joinToString(","))
    }

    /** Co-owners for [garden]; empty = solo. */
    fun coowners(garden: String): List<String> =
        (get("coowner.$garden") ?: "").split(',').filter { it.isNotBlank() }

    /** May [sender] trigger device verbs for a signal from [others]? The sender must be a
     *  trusted identity (owner, co-owner or one of [ownerDevices]), and EVERY engaging party
     *  must be trusted too. Pure, for the ops gate. */
    fun mayAsk(garden: String, sender: String, others: Set<String>, ownerDevices: Set<String> = emptySet()): Boolean {
        // An unset owner adds nothing. With no owner, co-owners or devices, nobody is allowed.
        val allowed = setOfNotNull(owner) + coowners(garden) + ownerDevices
        // An empty [others] set denies, even for the owner. For example, a trusted sender with no
        // engaging parties gets false.
        return sender in allowed && others.isNotEmpty() && others.all { it in allowed }
    }

    /** The auto-update want. */
    var updateWant: Update.Want?
        get() = Update.Want.parse(get("updateWant"))
        set(v) = put("updateWant", v?.line())

    /** The id of the update ASK last sent for [machine] (dedup across cron ticks), or null. */
    fun updateAskSeen(machine: String): String? = get("updateAsk.$machine")
    /**
     * Overloaded setter for the read above.
     */
    fun updateAskSeen(machine: String, id: String) = put("updateAsk.$machine", id)

    // --- classroom/gate admission grants ---

    /** The epoch of the last window-admit ASK sent for [machine], or 0. */
    fun windowAskSeen(machine: String): Long = get("windowAsk.$machine")?.toLongOrNull() ?: 0L
    /**
     * Stored as a decimal string. A missing or unparseable value reads back as 0.
     */
    fun windowAskSeen(machine: String, at: Long) = put("windowAsk.$machine", at.toString())

    // --- loaned helpers ---

    /** Every granted helper, newest-last. May be several — one home, many helpers. */
    val helpers: List<HelperLink>
        get() = (get("helpers") ?: "").split('\n').mapNotNull { HelperLink.parse(it) }

    /** Record (or refresh) one grant — keyed by helper name, so a re-admit replaces. */
    fun putHelper(h: HelperLink) =
        put("helpers", (helpers.filter { it.name != h.name } + h).joinToString("\n") { it.line() })

    /** Revoke by name; true when something was actually removed. */
    fun removeHelper(name: String): Boolean {
        // Matches names ignoring case.
        val kept = helpers.filterNot { it.name.equals(name, true) }
        // Equal sizes mean nothing matched, so the file is left untouched.
        if (kept.size == helpers.size) return false
        // Removing the last helper deletes the key instead of storing an empty string.
        put("helpers", kept.joinToString("\n") { it.line() }.ifEmpty { null })
        return true
    }

    /** First-run has been completed. */
    var onboarded: Boolean
        get() = get("onboarded") == "1"
        set(v) = put("onboarded", if (v) "1" else null)

    /** Whether the recovery has been saved. */
    var recoverySaved: Boolean
        get() = get("recoverySaved") == "1"
        set(v) = put("recoverySaved", if (v) "1" else null)

    /** The BEHAVIOR mode for this Home: "home" (the default) or "helper" (serves other
     *  gardens). */
    var mode: String
        get() = get("mode") ?: "home"
        set(v) = put("mode", v)

    /** The CHIEF garden a loaned helper works FOR. Blank = no job yet. */
    var helperChief: String?
        get() = get("helperChief")
        set(v) = put("helperChief", v)

    /** Where the attached chief lives. */
    var helperChiefFrom: String?
        get() = get("helperChiefFrom")
        set(v) = put("helperChiefFrom", v)

    /** The bearer the chief's gate demands. */
    var helperToken: String?
        get() = get("helperToken")
        set(v) = put("helperToken", v)

    // --- one brain, a ROLE decides what it is: chief = the garden's home; staff = a helper ---

    /** The role this box plays: "chief" (home mode) or "staff" (helper mode). */
    var role: String
        get() = if (mode == "helper") "staff" else "chief"
        set(v) { mode = if (v == "staff" || v == "helper") "helper" else "home" }

    /** Staff identity — the name it answers to. */
    var staffName: String?
        get() = get("staffName")
        set(v) = put("staffName", v)

    /** Staff skill tags, comma-separated, filtered to canonical facts. */
    var staffSkills: Set<String>
        get() = Inventory.tagsFrom(staffSkillsRaw) { Discovery.facts() }
        set(v) = put("staffSkills", v.map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(",").ifEmpty { null })

    /** The RAW comma-separated skills text, kept as typed so the entry UI can show it
     *  mid-edit. */
    var staffSkillsRaw: String?
        get() = get("staffSkills")
        set(v) = put("staffSkills", v?.trim()?.ifEmpty { null })

    /** The party a CLONE staff reports to. Empty = not a clone. */
    var cloneOwner: String?
        get() = get("cloneOwner")
        set(v) = put("cloneOwner", v)

    // --- projects: stored as comma-separated "name=value" pairs ---

    /** name → needlist; "off" = a deliberate "no longer needed". */
    var projectNeeds: Map<String, Set<String>>
        get() {
            // Keys are lowercased by pairs(). "off" and empty tokens are dropped, so "web=off"
            // yields web to an empty set, and that empty set replaces the default for "web" in the
            // merge below.
            val parsed = pairs("projectNeeds").mapValues { (_, v) ->
                v.split('+').map { it.trim().lowercase() }.filter { it.isNotEmpty() && it != "off" }.toSet()
            }
            // The default needs merge UNDER the taught set (taught wins per project name).
            return Helpers.DEFAULT_NEEDS + parsed
        }
        set(v) = put("projectNeeds", v.entries.joinToString(",") { (k, vs) ->
            "$k=" + vs.joinToString("+").ifEmpty { "off" }
        }.ifEmpty { null })
    /** name → device pubkey. */
    var projectMachines: Map<String, String>
        get() = pairs("projectMachines")
        set(v) = put("projectMachines", v.entries.joinToString(",") { "${it.key}=${it.value}" }.ifEmpty { null })

    /** Spoken/nickname → real name; both sides must be non-blank. */
    var projectAliases: Map<String, String>
        get() = (get("projectAliases") ?: "").split(',').mapNotNull { p ->
            p.split('=', limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() }
                ?.let { it[0].trim().lowercase() to it[1].trim() }
        }.toMap()
        set(v) = put("projectAliases", v.entries.joinToString(",") { "${it.key}=${it.value}" }.ifEmpty { null })

    /** Resolve a spoken project reference to the canonical name — aliases first, then the
     *  input itself. */
    fun projectFor(spoken: String): String {
        // Alias keys are stored trimmed and lowercased, so the lookup must lowercase too. With no
        // alias, the trimmed input keeps its own casing.
        val s = spoken.trim()
        return projectAliases[s.lowercase()] ?: s
    }

    /**
     * Splits on the first '=' only, so values may contain '=' but not ','. Entries without '=' or
     * with a blank key are dropped, keys are lowercased, and a later duplicate key wins.
     */
    private fun pairs(key: String): Map<String, String> =
        (get(key) ?: "").split(',').mapNotNull { p ->
            p.split('=', limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() }
                ?.let { it[0].trim().lowercase() to it[1].trim() }
        }.toMap()

    // --- the worker hand-off ---

    /** The loan channel's port. */
    var channelPort: Int
        get() = get("channelPort")?.toIntOrNull() ?: ChannelHub.PORT
        set(v) = put("channelPort", v.toString())

    /** Spawn the worker under this (unix) user. */
    var workerUser: String?
        get() = get("workerUser")
        set(v) = put("workerUser", v)

    /** The headless Claude command — `claude` by default. */
    var claudeCommand: String
        get() = get("claudeCommand") ?: "claude"
        set(v) = put("claudeCommand", v)

    /** This brain's known helper port (7468 by default). */
    var helperPort: Int
        get() = get("helperPort")?.toIntOrNull() ?: 7468
        set(v) = put("helperPort", v.toString())

    /** Chief mode may share its Claude session with the helper. Default ON. */
    var shareClaude: Boolean
        get() = get("shareClaude") != "off"
        set(v) = put("shareClaude", if (v) "on" else "off")

    /** The deep hand-off toggle. Default OFF. */
    var handoff: Boolean
        get() = get("handoff") == "on"
        set(v) = put("handoff", if (v) "on" else "off")

    /** The owner's projects root: every git-walled child becomes hand-offable.
     *  Blank = only the [namedProjects] rows are hand-offable. */
    var projectsFolder: File?
        get() = get("projectsFolder")?.let(::File)
        set(v) = put("projectsFolder", v?.path)

    /** The git-walled children of [projectsFolder] by lowercase name, plus the named rows
     *  (a named row wins per name). */
    val handoffProjects: Map<String, File>
        get() = projectsFolder?.listFiles { f -> f.isDirectory && File(f, ".git").exists() }.orEmpty()
            .associate { it.name.lowercase() to it } + namedProjects

    /**
     * Rows split on ';' and on the first '='. Keys are trimmed but not lowercased here;
     * allowHandoff writes them lowercased.
     */
    private val namedProjects: Map<String, File>
        get() = (get("handoffProjects") ?: "").split(';').filter { it.contains('=') }
            .associate { it.substringBefore('=').trim() to File(it.substringAfter('=').trim()) }

    /** Add a named row; without a [path] it defaults under the user's home. */
    fun allowHandoff(name: String, path: File?) {
        // canonicalFile resolves relative parts and "..", and can throw IOException.
        val dir = (path ?: File(System.getProperty("user.home"), "CLOUD/github/$name")).canonicalFile
        val all = namedProjects + (name.lowercase() to dir)
        put("handoffProjects", all.entries.joinToString(";") { "${it.key}=${it.value.path}" })
    }

    /** A project off the list stops resolving immediately. */
    fun disallowHandoff(name: String) {
        // Lowercased to match the keys allowHandoff writes.
        val all = namedProjects - name.lowercase()
        // An empty list deletes the key.
        put("handoffProjects", all.entries.joinToString(";") { "${it.key}=${it.value.path}" }.ifEmpty { null })
    }

    /** The relay dial toggle. OFF by default. */
    var connector: Boolean
        get() = get("connector") == "on"
        set(v) = put("connector", if (v) "on" else "off")

    /** `owner/repo` coordinates of the queue. */
    var queueRepo: String?
        get() = get("queueRepo")
        set(v) = put("queueRepo", v)

    /** The Worker base this Home pulls from. */
    var connectorUrl: String?
        get() = get("connectorUrl")
        set(v) = put("connectorUrl", v)

    /** Whether the backup has been seeded. */
    var backupSeeded: Boolean
        get() = get("backupSeeded") == "yes"
        set(v) = put("backupSeeded", if (v) "yes" else null)

    /** Cartoons (the funny diagrams): ON by default. */
    var cartoons: Boolean
        get() = get("cartoons") != "off"
        set(v) = put("cartoons", if (v) "on" else "off")

    /** Per-requestor auto-admit grants — no per-job ask for these requestors. */
    var admitAll: Set<String>
        get() = get("admitAll")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        set(v) = put("admitAll", v.joinToString(",").ifEmpty { null })

    /**
     * The load-modify-store runs under one lock, so writers in this process don't lose each
     * other's keys.
     */
    @Synchronized
    private fun put(key: String, value: String?) {
        // Reload before writing so an outside edit (with a new mtime) is merged rather than
        // overwritten.
        val p = loadedProps()
        if (value == null) p.remove(key) else p.setProperty(key, value)
        // Creates the folder on the first write into a new dir.
        dir.mkdirs()
        // store rewrites the whole file with every current key.
        file.outputStream().use { p.store(it, "Dorvavio Home") }
        // Record our own write's mtime so the next read doesn't reload what we just wrote.
        loaded = file.lastModified()
    }
}
