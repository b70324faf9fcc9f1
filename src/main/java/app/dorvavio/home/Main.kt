/*
 * Parses the svayad command line and hands each command to the daemon, config, key, licence,
 * recipe, handoff, memory and helper code. A `--data DIR` option is pulled out first and picks the
 * Home folder. The order of steps matters: `key` runs before anything opens the folder. Every
 * other command except `version` and `channel` must find the at-rest key and seal leftover plain
 * files before the command word is even taken. Settings go through HomeConfig assignments and then
 * print status. `join`, `run` and `pair` wait in licenceGate first. Failures end the process with
 * fixed exit codes: 1, 2, 3 for a locked Home, 4 for a lapsed licence, 64 for usage.
 */
package app.dorvavio.home

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeLine
import app.dorvavio.protocol.HomeTask
import java.io.File
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * `svayad`, the Home daemon's command line; [usage] lists every command.
 *
 * @param argv e.g. ["--data", "~/.dorvavio-home", "run"].
 */
fun main(argv: Array<String>) {
    // A mutable copy lets takeOption remove `--data DIR` from wherever it appears. The remaining
    // words are then read by position, so the option may sit before or after the command.
    val args = argv.toMutableList()
    // When `--data` is absent, the default is used, e.g. with user.home=/home/a the folder is
    // /home/a/.dorvavio-home/default. A trailing `--data` with no value also gives null here, but
    // it stays in args.
    val data = File(takeOption(args, "--data")
        ?: File(System.getProperty("user.home"), ".dorvavio-home/default").path)

    // `key` manages encryption at rest, so it runs before anything touches the data.
    if (args.firstOrNull() == "key") {
        // Drops the word `key` so keyCommand sees its own subcommand first, and returns before the
        // at-rest step below.
        args.removeFirst()
        keyCommand(data, args)
        return
    }
    // Everything but `version` and `channel` reads the folder: it needs the key,
    // and any plain files left in it get sealed first.
    if (args.firstOrNull() !in setOf(null, "version", "channel")) {
        val rest = AtRest.of(data)
        // A Locked folder stops with exit 3 and prints the restore command. `--data` is included
        // in that command only when the path doesn't end in the default folder name.
        if (rest.ensureKey() == AtRest.Mode.Locked) {
            System.err.println("This Home's data in $data is locked, and this computer hasn't got its key.\n"
                + "Give the 24 recovery words:  svayad${if (data.path.endsWith(".dorvavio-home/default")) "" else " --data $data"}"
                + " key restore \"WORD WORD …\"")
            exitProcess(3)
        }
        // Each message from sealing goes to stderr through the callback. The returned count is
        // announced only when it is positive.
        val sealed = rest.sealFolder { System.err.println(it) }
        if (sealed > 0) System.err.println("at rest: locked $sealed file(s) in $data")
    }

    // The command word is taken only now, so in each branch below args holds just that command's
    // own words.
    val command = args.removeFirstOrNull() ?: usage()

    when (command) {
        "init" -> init(data, args)
        "join" -> {
            // `join` needs its invite as the first remaining word. A missing invite ends in
            // usage(), but only after the licence gate has passed.
            licenceGate(data)
            Daemon(data).start(args.firstOrNull() ?: usage())
        }
        "run" -> {
            licenceGate(data)
            val cfg = HomeConfig(data)
            // With role staff, `run` behaves like a bare `svayad helper` and serves a Chief
            // instead of starting the daemon.
            if (cfg.role == "staff") helperCommand(data, emptyList()) else Daemon(data).start(null)
        }
        "pair" -> {
            licenceGate(data)
            // `--until-paired` counts wherever it appears among the remaining words.
            Daemon(data).start(null, true, args.contains("--until-paired"))
        }
        "allow", "disallow" -> share(data, args.firstOrNull() ?: usage(), command == "allow")
        "licence", "license" -> licenceCommand(data, args)
        "set" -> {
            // Each `set` takes a key and a value. `alias`, `machine` and `needs` also take a third
            // word. Most keys treat `off` as clearing the setting, while `handoff` and `connector`
            // are true only for the exact word `on`.
            val cfg = HomeConfig(data)
            val key = args.firstOrNull() ?: usage()
            val value = args.getOrNull(1) ?: usage()
            when (key) {
                "ollama" -> cfg.ollama = value
                "model" -> cfg.model = value
                "search" -> cfg.search = value.takeIf { it != "off" }
                "comfy" -> cfg.comfy = value.takeIf { it != "off" }
                "cartoons" -> cfg.cartoons = value != "off"
                "channels" -> cfg.channelPort = if (value == "off") 0 else value.toInt()
                "queue" -> {
                    val repo = value.takeIf { it != "off" }
                    // OWNER/REPO: each half starts with a letter or digit, then word characters,
                    // dots or dashes, e.g. me/my.app. Anything else makes require throw with the
                    // message below, and nothing is stored.
                    require(repo == null || repo.matches(Regex("[A-Za-z0-9][\\w.-]*/[A-Za-z0-9][\\w.-]*"))) {
                        "the queue is OWNER/REPO (a private GitHub repo), or off"
                    }
                    cfg.queueRepo = repo
                }
                "projects" -> cfg.projectsFolder = if (value == "off") null else File(value.replaceFirst(Regex("^~"), System.getProperty("user.home"))).absoluteFile
                "handoff" -> cfg.handoff = value == "on"
                "claude-command" -> cfg.claudeCommand = value
                "name" -> cfg.staffName = value.takeIf { it != "off" }
                "skills" -> cfg.staffSkills = if (value == "auto" || value == "off") emptySet()
                    else value.split(',').toSet()
                "clone" -> cfg.cloneOwner = value.takeIf { it != "off" }
                "role" -> { require(value == "chief" || value == "staff") { "role is chief or staff" }; cfg.role = value }
                // A spoken project name → its repo.
                "alias" -> {
                    // alias NAME REPO: the name is stored lowercased, so `My` and `my` set the
                    // same entry. REPO `off` removes it.
                    val repo = args.getOrNull(2) ?: usage()
                    // The map is copied, changed and assigned back whole. The change reaches
                    // HomeConfig only through this assignment.
                    cfg.projectAliases = cfg.projectAliases.toMutableMap().apply {
                        if (repo == "off") remove(value.lowercase()) else this[value.lowercase()] = repo
                    }
                }
                // A project's own staff machine, tried first for its handoffs.
                "machine" -> {
                    // The same pattern as alias: a lowercased project key, and a NAME of `off`
                    // removes the entry.
                    val name = args.getOrNull(2) ?: usage()
                    cfg.projectMachines = cfg.projectMachines.toMutableMap().apply {
                        if (name == "off") remove(value.lowercase()) else this[value.lowercase()] = name
                    }
                }
                // The tags a project's handoffs need a machine to offer (e.g. myapp → gpu).
                "needs" -> {
                    val tags = args.getOrNull(2) ?: usage()
                    cfg.projectNeeds = cfg.projectNeeds.toMutableMap().apply {
                        val key = value.lowercase()
                        // Unlike alias and machine, `off` keeps the key with an empty set rather
                        // than removing it. Tags split on commas or plus signs and are trimmed,
                        // lowercased and deduplicated, e.g. "GPU+ios," gives {gpu, ios}.
                        this[key] = if (tags == "off") emptySet()
                        else tags.split(',', '+').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
                    }
                }
                "notify" -> cfg.notifyGarden = value.takeUnless { it == "off" || it == "home" }
                "admit-all" -> cfg.admitAll = if (value == "off") emptySet() else value.split(',').toSet()
                "connector" -> cfg.connector = value == "on"
                "connector-url" -> cfg.connectorUrl = value.takeIf { it != "off" }
                "claude" -> cfg.shareClaude = value != "off"
                "worker" -> cfg.workerUser = value.takeIf { it != "off" }
                else -> usage()
            }
            // Only a recognised key reaches this point, because usage() exits. The status printout
            // shows the result of the change.
            status(data)
        }
        "connector" -> when (args.firstOrNull()) {
            "tools" -> Connector.toolLines().forEach(::println)
            "reset" -> println(
                if (Connector.reset(HomeConfig(data))) "Every connector sign-in is forgotten. Connect Dorvavio Home again in Claude."
                else "No connector sign-ins to forget.",
            )
            else -> usage()
        }
        "memory" -> memoryCommand(HomeConfig(data), args)
        "analyse" -> analyse(HomeConfig(data), args)
        "helper", "staff" -> helperCommand(data, args)
        "update" -> {
            val cfg = HomeConfig(data)
            // The words are rebuilt into a slash command for Update.ask, e.g. `update main force`
            // becomes "/update main force". A null answer means it wasn't understood.
            when (val ask = Update.ask((listOf("/update") + args).joinToString(" "))) {
                is Update.Ask.Start -> {
                        // Starting only records a fresh Want in the config and prints its id.
                        // Nothing is sent from this process.
                        val want = Update.Want.fresh(ask.ref, ask.force)
                        cfg.updateWant = want
                        println("Asked for ${want.id} to ${want.ref}${if (ask.force) " (forced)" else ""}. " +
                            "Chief sends it to every staff machine within 30 s; `svayad update check` follows it.")
                }
                is Update.Ask.Check -> println(
                    // The last answer, from updates.txt; failing that, the update still asked for.
                    runCatching { File(data, "updates.txt").readText().trim() }.getOrNull()
                        ?: cfg.updateWant
                            ?.let { "update ${it.id} to ${it.ref}: no machine has answered yet" }
                            ?: "No update asked yet."
                )
                is Update.Ask.Bad -> {
                    // A rejected request prints the reason and exits 1.
                    System.err.println(ask.why)
                    exitProcess(1)
                }
                null -> usage()
            }
        }
        "coowner" -> {
            val cfg = HomeConfig(data)
            val garden = args.getOrNull(0) ?: usage()
            val publicKey = args.getOrNull(1) ?: usage()
            // The garden id and the public key are passed on exactly as typed, then status is
            // printed.
            cfg.addCoowner(garden, publicKey)
            status(data)
        }
        "inventory" -> {
            // What this machine found out about itself, as JSON, as Chief gets it.
            val cfg = HomeConfig(data)
            // Discovery gets the configured staff name, or machineName() when none is set.
            println(Inventory.json.encodeToString(
                InventoryEntry.serializer(),
                Discovery.entry(cfg, cfg.staffName ?: machineName()),
            ))
        }
        "status" -> status(data)
        "channel" -> {
            // The environment variable overrides the port only when it parses as an integer;
            // otherwise ChannelHub.PORT is used. This command skipped the at-rest step above.
            val port = System.getenv("DORVAVIO_CHANNEL_PORT")?.toIntOrNull() ?: ChannelHub.PORT
            channelMain(data, port)
        }
        "recipes", "recipe" -> {
            val cfg = HomeConfig(data)
            when (args.firstOrNull()) {
                null, "list" -> Recipes.all(cfg).forEach { r ->
                    println("${r.name}: ${r.title}  (ask: ${r.asks.joinToString()}; ${r.output})")
                }
                // Each template, with the key=value settings it takes, their hints and defaults.
                "templates" -> Recipes.TEMPLATES.forEach { t ->
                    println("${t.id}: ${t.title}. ${t.description}")
                    // Each setting is shown with its key, label, hint and default value, indented
                    // under its template.
                    t.settings.forEach { println("    ${it.key}=…  ${it.label} (${it.hint}) default: ${it.default}") }
                }
                // Fill a template and save it.
                "add" -> {
                    // An unknown template id exits 1. args[1] is safe to read in that message
                    // because getOrNull(1) already passed.
                    val template = Recipes.template(args.getOrNull(1) ?: usage())
                    if (template == null) { System.err.println("No template ${args[1]} (svayad recipe templates)"); exitProcess(1) }
                    // Each key=value word splits at its first '=', e.g. url=a=b gives url → a=b. A
                    // word without '=' maps to an empty value.
                    val given = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                    // Only the template's own keys are kept. Missing ones take their default, and
                    // unknown given keys are dropped silently.
                    val settings = template.settings.associate { it.key to (given[it.key] ?: it.default) }
                    val recipe = Recipes.save(cfg, template.make(settings))
                    println("added ${recipe.name}: ask Chief with ${recipe.asks.first()}")
                }
                "remove" -> {
                    val name = args.getOrNull(1) ?: usage()
                    println(if (Recipes.remove(cfg, name)) "removed" else "no such recipe")
                }
                // Run one by hand.
                "run" -> {
                    val recipe = Recipes.all(cfg).firstOrNull { it.name == args.getOrNull(1) }
                    // A name that matches no recipe, or no name given, prints the error and exits
                    // 1.
                    if (recipe == null) { System.err.println("No recipe ${args.getOrNull(1)}"); exitProcess(1) }
                    val answer = Recipes.run(recipe)
                    // Prints the problem when there is one, else the text, else the page's length
                    // in characters.
                    println(answer.problem ?: answer.text ?: "page: ${answer.html!!.length} characters")
                }
                else -> usage()
            }
        }
        "handoff" -> {
            val cfg = HomeConfig(data)
            when (args.firstOrNull()) {
                // No subcommand and `list` change nothing. Like allow and disallow, they fall
                // through to the summary printed after this when.
                null, "list" -> {}
                "allow" -> cfg.allowHandoff(
                    args.getOrNull(1) ?: usage(),
                    args.getOrNull(2)?.let {
                        // An optional PATH has a leading ~ replaced by the home folder. Without a
                        // PATH, null is passed.
                        File(it.replaceFirst(Regex("^~"), System.getProperty("user.home"))) },
                )
                "disallow" -> cfg.disallowHandoff(args.getOrNull(1) ?: usage())
                // The last handoffs, and a way to have one struck off.
                "recent" -> {
                    // Marks: — struck off, ⏳ not yet done, • done. A struck entry shows — even if
                    // it was done. Briefs are cut to 70 characters.
                    Handoff.recent(limit = 20).forEach { r ->
                        val mark = when {
                            r.struck != null -> "—"
                            !r.done -> "⏳"
                            else -> "•"
                        }
                        println("$mark ${r.id}  ${r.brief.take(70)}${r.onGitHub?.let { "  $it" } ?: ""}" +
                            (r.struck?.let { "  (no longer needed: $it)" } ?: ""))
                    }
                    // Returns so the handoff summary below isn't printed after the list.
                    return
                }
                "strike" -> {
                    val id = args.getOrNull(1) ?: usage()
                    // Only what recent(limit = 200) returns is searched for the id. Anything else
                    // reports no such handoff and exits 1.
                    val receipt = Handoff.recent(limit = 200).firstOrNull { it.id == id }
                    if (receipt == null) { System.err.println("No handoff $id (svayad handoff recent)"); exitProcess(1) }
                    // The reason is every word after the id joined by spaces, or "not needed" when
                    // there are none.
                    val why = args.drop(2).joinToString(" ").ifBlank { "not needed" }
                    Handoff.strike(receipt, why, wait = true)
                    println("struck off ${receipt.id}${receipt.onGitHub?.let { "; closed on GitHub: $it" } ?: ""}")
                    return
                }
                else -> usage()
            }
            println("handoff ${if (cfg.handoff) "on" else "off (svayad set handoff on)"}")
            // Lists each allowed project with its folder. A folder without a .git entry is
            // flagged.
            cfg.handoffProjects.forEach { (name, folder) ->
                println("  $name  $folder${if (File(folder, ".git").exists()) "" else "  (not a git checkout!)"}")
            }
        }
        "version" -> println(Build.commit)
        else -> usage()
    }
}

private fun init(data: File, args: MutableList<String>) {
    // `--name` is required, `--emoji` is optional, and both may appear in either order.
    val name = takeOption(args, "--name") ?: usage()
    val store = IdentityStore(data)
    store.displayName = name
    takeOption(args, "--emoji")?.let { store.avatarEmoji = it }
    println("identity ${store.identity.publicKeyHex} \"${store.displayName}\" ${store.avatarEmoji} in $data")
}

private fun share(data: File, folder: String, allow: Boolean) {
    val cfg = HomeConfig(data)
    // Only a leading ~ is expanded. canonicalFile makes the same folder written two ways compare
    // equal below.
    val dir = File(folder.replaceFirst(Regex("^~"), System.getProperty("user.home"))).canonicalFile
    // Only `allow` insists the folder exists, so a folder that has since vanished can still be
    // disallowed.
    if (allow && !dir.isDirectory) { System.err.println("$dir is not a folder."); exitProcess(2) }
    // Removing any equal entry before re-adding keeps the list free of duplicates. `allow` moves
    // the folder to the end, and disallowing an unlisted folder changes nothing.
    val rest = cfg.readable.filterNot { it.canonicalFile == dir }
    cfg.readable = rest + if (allow) listOf(dir) else emptyList()
    status(data)
}

private fun status(data: File) {
    val store = IdentityStore(data)
    val cfg = HomeConfig(data)
    // The build time is appended in brackets only when Build.at gives a non-empty string.
    println("build     ${Build.commit}${Build.at(Build.time).let { if (it.isEmpty()) "" else " ($it)" }}")
    println("identity  ${store.identity.publicKeyHex} \"${store.displayName}\" ${store.avatarEmoji}")
    println("owner     ${cfg.owner ?: "none yet (the first invite joined sets it)"}")
    println("model     ${cfg.model} at ${cfg.ollama}")
    println("reads     ${cfg.readable.joinToString().ifEmpty { "nothing (svayad allow FOLDER)" }}")
    println("search    ${cfg.search ?: "off (svayad set search URL)"}")
    println("draw      ${cfg.comfy ?: "off (svayad set comfy URL)"}")
    // A helper machine shows its Chief and sharing, while any other mode lists the helpers it has
    // added.
    if (cfg.mode == "helper")
        println("helper    for Chief ${cfg.helperChief ?: "none yet"}; Claude Code ${if (cfg.shareClaude) "shared" else "not shared"}")
    else
        println("helpers   ${cfg.helpers.joinToString { "${it.name} (${it.url})" }.ifEmpty { "none (svayad helper add CODE)" }}")
}

private fun analyse(cfg: HomeConfig, args: List<String>) {
    // `analyse cartoons` has its own argument layout, so it branches off before the task name is
    // parsed.
    if (args.getOrNull(0) == "cartoons") { cartoons(cfg, args); return }
    // The task must equal a HomeTask entry's name exactly, case included. Otherwise usage() is
    // called.
    val task = HomeTask.entries.firstOrNull { it.name == (args.getOrNull(0) ?: usage()) } ?: usage()
    val file = File(args.getOrNull(1) ?: usage())
    // One JSON object per non-blank line, with unknown keys ignored. A malformed line throws and
    // stops the command.
    val lines = Json { ignoreUnknownKeys = true }
        .let { j -> file.readLines().filter { it.isNotBlank() }.map { j.decodeFromString(HomeLine.serializer(), it) } }
    // The garden defaults to the file name without its extension, e.g. chat.jsonl gives chat.
    val ask = HomeAsk.make(task, args.getOrNull(2) ?: file.nameWithoutExtension, lines)
    runBlocking(block = AnalyseRun(cfg, ask))
    // exitProcess ends the JVM once the run returns, even if other non-daemon threads are still
    // alive.
    exitProcess(0)
}

private fun cartoons(cfg: HomeConfig, args: List<String>) {
    val file = File(args.getOrNull(1) ?: usage())
    val garden = args.getOrNull(2) ?: file.nameWithoutExtension
    // The output folder defaults to cartoons-out under the working directory and is created if
    // missing.
    val out = File(args.getOrNull(3) ?: "cartoons-out").apply { mkdirs() }
    val lines = Json { ignoreUnknownKeys = true }
        .let { j -> file.readLines().filter { it.isNotBlank() }.map { j.decodeFromString(HomeLine.serializer(), it) } }
    runBlocking(block = CartoonsRun(cfg, garden, lines, out))
    exitProcess(0)
}

private fun memoryCommand(cfg: HomeConfig, args: List<String>) {
    val note: (String) -> Unit = { System.err.println(it) }
    // The memory is built from memory.json in the config folder, with model call and embedding
    // callbacks. Progress notes go to stderr.
    val memory = GardenMemory(File(cfg.dir, "memory.json"),
        { s, u, j -> ollamaOnce(cfg, s, u, j, note) },
        { text -> ollamaEmbed(cfg, text, note) },
        note)
    // The garden word is resolved before any subcommand runs. An unknown one lists the known
    // gardens and exits 2. No word leaves garden null, which show, compact and forget turn into
    // usage().
    val garden = args.getOrNull(1)?.let { memory.find(it) ?: run {
        System.err.println("No garden \"$it\" in memory: ${memory.gardens().values}"); exitProcess(2) } }
    runBlocking {
        when (args.firstOrNull()) {
            // Each garden prints its name, how many current facts it holds, and its id.
            null, "list" -> memory.gardens().forEach { (id, n) -> println("$n  ${memory.current(id).size} facts  ($id)") }
            "show" -> memory.current(garden ?: usage()).forEachIndexed { i, f ->
                println("${i + 1}. [gen ${f.generation}, ${"%.1f".format(f.confidence)}] ${f.content}") }
            "compact" -> memory.compact(garden ?: usage())
            "forget" -> println("forgot ${memory.forget(garden ?: usage(), args.getOrNull(2)?.toIntOrNull())}")
            else -> usage()
        }
    }
    exitProcess(0)
}

private fun helperCommand(data: File, args: List<String>) {
    val cfg = HomeConfig(data)
    when (args.firstOrNull()) {
        "add" -> {
            val code = args.getOrNull(1) ?: usage()
            val ids = IdentityStore(data)
            // error() throws when this folder has no profile, so `add` needs an initialised Chief
            // identity.
            if (!ids.hasProfile) error("No Chief in $data")
            // add returns a Result. Success prints the helper's name and greeting, and failure
            // prints the reason and exits 1.
            runBlocking { Helpers(cfg, ids.identity, { println(it) }).add(code) }
                .onSuccess { (h, hello) -> println("Added ${h.name}. $hello") }
                .onFailure { System.err.println("Couldn't add it: ${it.message}"); exitProcess(1) }
        }
        "list" -> cfg.helpers.forEach { println("${it.name}  ${it.url}") }
        "remove" -> {
            // args[1] is safe in both messages because getOrNull(1) already passed.
            if (cfg.removeHelper(args.getOrNull(1) ?: usage())) println("Removed ${args[1]}.")
            else { System.err.println("No helper ${args[1]}."); exitProcess(1) }
        }
        "unpair" -> { cfg.helperChief = null; cfg.helperToken = null; println("Forgot the Chief; `svayad helper` shows a new code.") }
        null -> {
            // The mode is set before the server starts, which is what status checks to show the
            // helper line.
            cfg.mode = "helper"
            val server = HelperServer(cfg)
            val st = server.start()
            // A start problem is printed and exits 1.
            st.problem?.let { System.err.println(it); exitProcess(1) }
            // A code is printed only while one is returned. Once a Chief is known, its first eight
            // characters are shown instead.
            server.code()?.let {
                println("\nAdd this helper on your Home with:\n\n  svayad helper add $it\n")
                println("(or paste the code in Dorvavio Home → Helpers). It works once; then only that Chief is answered.\n")
            } ?: println("Helping Chief ${cfg.helperChief?.take(8)}. `svayad helper unpair` forgets it.")
            // Parks the main thread for good so the process stays up while the server answers.
            // awaitCancellation never returns normally.
            runBlocking {
                awaitCancellation()
            }
        }
        else -> usage()
    }
}

private fun takeOption(args: MutableList<String>, name: String): String? {
    val i = args.indexOf(name)
    // An absent name, or one that is the last word, returns null and leaves args untouched.
    if (i < 0 || i + 1 >= args.size) return null
    // Removes the value first, then the name, so the index i is still valid, e.g. [run, --data,
    // /x] returns /x and leaves [run].
    return args[i + 1].also { args.removeAt(i + 1); args.removeAt(i) }
}

private fun keyCommand(data: File, args: MutableList<String>) {
    val rest = AtRest.of(data)
    when (args.firstOrNull()) {
        null, "status" -> {
            // ensureKey's mode is reported as is. Locked points the user at `key restore`.
            val mode = rest.ensureKey()
            println(when (mode) {
                AtRest.Mode.On -> "encrypted: the key is in ${rest.where}"
                AtRest.Mode.Off -> "not encrypted: ${rest.where}"
                AtRest.Mode.Locked -> "locked: this computer hasn't got the key (${rest.where}); svayad key restore \"WORDS\""
            })
            // The recovery words are shown as saved only after `key saved` has recorded it.
            println("recovery words saved: ${if (HomeConfig(data).recoverySaved) "yes" else "not confirmed (svayad key words, then key saved)"}")
        }
        "saved" -> { HomeConfig(data).recoverySaved = true; println("Noted: the recovery words are saved.") }
        "words" -> {
            // ensureKey runs first so the words can be shown. With no key at all, the command
            // exits 1.
            rest.ensureKey()
            val w = rest.words() ?: run { System.err.println("No key: ${rest.where}"); exitProcess(1) }
            println("Dorvavio Home recovery key for $data. Keep these 24 words somewhere safe and private:\n")
            // Six words per row, each with a two-digit number and a ten-wide column. The number is
            // r*6+i+1, so the second row starts at 7.
            w.chunked(6).forEachIndexed { r, six -> println(six.mapIndexed { i, word -> "%2d. %-10s".format(r * 6 + i + 1, word) }.joinToString(" ").trimEnd()) }
        }
        "restore" -> {
            val replace = "--replace" in args
            // `--replace` may appear anywhere. With no words on the line, one line is read from
            // stdin, and end of input gives an empty string.
            val words = args.drop(1).filterNot { it == "--replace" }.joinToString(" ")
                .ifBlank { readLine() ?: "" }
            // Every outcome only prints a message. keyCommand returns normally, so main ends
            // without an explicit exit code.
            when (rest.restore(words, replace)) {
                AtRest.Restore.Done -> println("Unlocked: the key is back in ${rest.where}.")
                AtRest.Restore.BadWords -> println("Those aren't 24 recovery words.")
                AtRest.Restore.WrongKey -> println("Those words are a recovery key, but not this Home's.")
                AtRest.Restore.AlreadySet -> println("This computer already has a different key for $data (add --replace if you're sure).")
                AtRest.Restore.NoStore -> println("Nowhere to keep the key: ${rest.where}.")
            }
        }
        else -> usage()
    }
}

/**
 * Returning Nothing lets `?: usage()` stand in any expression. It always ends the process with
 * exit code 64.
 */
private fun usage(): Nothing {
    System.err.println(
        " usage: svayad [--data DIR] init --name NAME [--emoji E]\n" +
            "        svayad [--data DIR] join INVITE\n" +
            "        svayad [--data DIR] run | pair [--until-paired]\n" +
            "        svayad [--data DIR] licence [KEY | forget]        a customer build's Gumroad licence\n" +
            "        svayad [--data DIR] allow|disallow FOLDER\n" +
            "        svayad [--data DIR] set model NAME | set ollama URL | set search URL|off | set comfy URL|off\n" +
            "        svayad [--data DIR] coowner GARDEN PUBKEY\n" +
            "        svayad [--data DIR] helper [add CODE | list | remove NAME | unpair]\n" +
            "        svayad [--data DIR] set claude on|off\n" +
            "        svayad [--data DIR] set cartoons on|off\n" +
            "        svayad [--data DIR] set admit-all GARDEN[,GARDEN]|off\n" +
            "        svayad [--data DIR] set projects ~/CLOUD/github|off   every git checkout there may be handed off\n" +
            "        svayad [--data DIR] set handoff on|off\n" +
            "        svayad [--data DIR] set role chief|staff        (one svayad; \"run\" starts it in that role)\n" +
            "        svayad [--data DIR] inventory                   what this machine found out about itself (JSON), as Chief gets it\n" +
            "        svayad [--data DIR] set skills ios,gpu,general | +TAG,-TAG | auto   (staff: replace, or adjust, the tags discovery derives)\n" +
            "        svayad [--data DIR] set name NAME | clone OWNER|off | channels PORT|off | worker USER|off | claude-command CMD   (staff)\n" +
            "        svayad [--data DIR] set connector on|off | set connector-url https://HOST.ts.net\n" +
            "        svayad [--data DIR] set queue OWNER/REPO|off    (Chief: a private repo where every handoff is filed as an issue before it starts)\n" +
            "        svayad [--data DIR] connector tools             the tools this build offers Claude\n" +
            "        svayad [--data DIR] connector reset             forget every Claude sign-in\n" +
            "        svayad [--data DIR] set notify GARDEN_ID|off   (where handoff notices go; or say /notify here in that chat)\n" +
            "svayad [--data DIR] set alias NAME REPO|off      a spoken project name for a repo (e.g. \"my app\" → myapp)\n" +
            "        svayad [--data DIR] set needs PROJECT TAG,TAG|off   (Chief: tags a project's handoffs need, e.g. myapp gpu; only such machines get them)\n" +
            "        svayad [--data DIR] set machine PROJECT NAME|off    (Chief: a project's own staff machine, e.g. myapp gpu-box, tried first)\n" +
            "        svayad [--data DIR] recipe [list | templates | add TEMPLATE key=value… | remove NAME | run NAME]   (on a helper: jobs Chief can ask for)\n" +
            "        svayad [--data DIR] handoff [allow NAME [PATH] | disallow NAME | list | recent | strike ID [WHY]]\n" +
            "        svayad [--data DIR] status\n" +
            "        svayad [--data DIR] key [status | words | saved | restore \"WORDS\" [--replace]]   encryption at rest (docs/at-rest.md)\n" +
            "        svayad version                                  the git commit this svayad was built from\n" +
            "        svayad [--data DIR] update [REF] [force] | update check   (on Chief: every staff machine updates itself, docs/updater.md)\n" +
            "        svayad [--data DIR] memory [list | show GARDEN | compact GARDEN | forget GARDEN [N]]\n" +
            "        svayad [--data DIR] analyse summary|debates|perspectives|catchup FILE [GARDEN]",
    )
    exitProcess(64)
}

private fun licence(data: File) =
    Licence(File(data, "licence.properties"), Licence.stampedRule())

/**
 * Turns each licence state into one line for the user.
 */
private fun describe(l: Licence): String = when (val s = l.state) {
    Licence.State.NotNeeded -> "This build needs no licence."
    Licence.State.NoKey -> "No licence yet. Activate with the key from your Gumroad receipt: svayad licence KEY"
    is Licence.State.Active -> "Licensed (key ${l.shownKey()}), last checked with Gumroad ${Instant.ofEpochMilli(s.checkedAt)}."
    is Licence.State.Lapsed -> "The licence (key ${l.shownKey()}) hasn't been checked for over 30 days. Connect this computer to the internet; it checks again by itself."
    is Licence.State.Refused -> "Not licensed: ${s.reason}"
}

private fun licenceCommand(data: File, args: List<String>) {
    val l = licence(data)
    val arg = args.firstOrNull()
    when {
        // With no argument, a check runs only when a licence is needed and a key is already
        // present.
        arg == null -> if (l.needed && l.state !is Licence.State.NoKey) l.check()
        arg == "forget" -> l.forget()
        else -> l.activate(arg)
    }
    println(describe(l))
    // Exits 0 when the licence is usable after the action, else 1.
    exitProcess(if (l.usable) 0 else 1)
}

/**
 * Blocks until this machine holds a licence that currently works, then re-checks
 * it once a day in the background and stops the process once it no longer works.
 */
private fun licenceGate(data: File) {
    // Builds that need no licence return at once, with no waiting and no daily thread.
    if (!licence(data).needed) return
    val l = licence(data)
    l.check()
    var waiting = false
    var cur = l
    // Every 15 s a new Licence is built from the folder. check() is not called in this loop.
    while (!cur.usable) {
        // The waiting notice is printed once, not on every retry.
        if (!waiting) {
            System.err.println("${describe(cur)}\nWaiting for a licence (checking every 15 s).")
            waiting = true
        }
        Thread.sleep(15_000)
        cur = licence(data)
    }
    System.err.println(describe(cur))
    // A daemon thread, so it never keeps the JVM alive on its own. Every 24 × 3,600,000 ms =
    // 86,400,000 ms it builds a fresh licence and checks it, and exits with code 4 when the
    // licence is no longer usable.
    thread(name = "licence", isDaemon = true) {
        while (true) {
            Thread.sleep(24 * 3_600_000L)
            val fresh = licence(data)
            fresh.check()
            if (!fresh.usable) {
                System.err.println("Stopping: ${describe(fresh)}")
                exitProcess(4)
            }
        }
    }
}
