package app.dorvavio.home

import java.io.File
import java.util.ServiceLoader
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val CLAUDE = "claude"

/**
 * One setting of a [Template]: its key, the label and hint shown with it, and its
 * default. [options], when given, are the choices; [long] asks for several lines of text.
 */
data class Setting(
    val key: String,
    val label: String,
    val hint: String,
    val default: String,
    val options: List<String> = emptyList(),
    val long: Boolean = false,
)

/**
 * A recipe template: what it is, the settings it asks for, the section it is listed
 * under, and [make], which turns the filled-in settings (key to value) into a [Recipe].
 */
class Template(
    val id: String,
    val title: String,
    val description: String,
    val settings: List<Setting>,
    val category: String = Recipes.HOME,
    val make: (Map<String, String>) -> Recipe,
)

/**
 * Named recipes: saved commands that report something from this computer
 * when you ask for them in Chief of Staff.
 *
 * A recipe is ordinary data, one JSON file in the "recipes" folder under
 * [HomeConfig.dir]. New ones are made from [TEMPLATES], which also takes in
 * the templates of any [RecipeSource] found through ServiceLoader.
 *
 *  - name: the file name; lowercase letters, digits, - or _.
 *  - title: what the result is headed with.
 *  - asks: the words it answers to.
 *  - command: an argv run with [Recipe.folder] as the working directory. A
 *    {page} argument is replaced by the path of a temp HTML file the command
 *    may write.
 *  - folder: optional. A command starting with "." is looked up inside it.
 *  - output: "text" sends what the command prints, "page" the HTML it wrote
 *    to {page}, "claude" means the recipe asks Claude Code with its prompt.
 *  - off: saved but not offered.
 *
 * Recipes never run themselves; [run] runs exactly what the recipe says.
 */
object Recipes {

    // The sections templates are listed under.
    const val HOME = "Home & everyday"

    const val DEVELOPER = "Developer tools"

    // Expands a leading ~ in a folder setting to the user's home folder.
    internal fun home(p: String) =
        p.trim().replaceFirst(Regex("^~(?=/|$)"), System.getProperty("user.home"))

    // The command word a recipe answers to: the given word, or the fallback
    // when it's empty, starting with / and lowercased.
    internal fun ask(v: String?, fallback: String) =
        (v?.trim().takeUnless { it.isNullOrEmpty() } ?: fallback).let {
            (if (it.startsWith("/")) it else "/$it").lowercase()
        }

    /** The setting for the command word a template's recipe answers to. */
    internal fun askSetting(default: String) =
        Setting("ask", "Ask Chief with",
            "What you'll send in Chief of Staff.", default)

    val TEMPLATES: List<Template> = buildList {
        // Templates from RecipeSource are added before the built-in ones, so template(id) returns
        // a source's template over a built-in one with the same id.
        ServiceLoader.load(RecipeSource::class.java, RecipeSource::class.java.classLoader)
            .forEach { it.templates().forEach(::add) }

        add(Template("changes", "What changed in a project",
            "The commits in one project over a time you choose.",
            listOf(Setting("folder", "Project folder", "A git checkout.", "~/CLOUD/github"),
                   Setting("since", "Since", "How far back, in git's words.", "24 hours ago",
                           options = listOf("24 hours ago", "3 days ago", "1 week ago")),
                   askSetting("/changes")),
            category = DEVELOPER) { s ->
            val folder = home(s["folder"] ?: "~")
            // The name is the ask word without its slash, e.g. " /Changes " gives "/changes" and
            // name "changes". The word must therefore also pass SAFE for save to accept the
            // recipe.
            Recipe(
                name = ask(s["ask"], "/changes").removePrefix("/"),
                title = "Changes in ${File(folder).name}",
                asks = listOf(ask(s["ask"], "/changes")),
                folder = folder,
                command = listOf("git", "log", "--since=${s["since"] ?: "24 hours ago"}",
                    "--pretty=format:%h  %ad  %s", "--date=format:%a %H:%M"),
                output = "text",
                template = "changes")
        })

        // The count is clamped to 1..50, so "0" gives 1 and "abc" gives 10. It reaches the script
        // as $1 ("sh" fills $0) rather than being pasted into the script text. The space template
        // passes its folder the same way.
        add(Template("newest", "Newest files in a folder",
            "The most recent files in a folder, e.g. Downloads or a shared drive.",
            listOf(Setting("folder", "Folder", "Which folder to look in.", "~/Downloads"),
                   Setting("count", "How many", "Number of files to list.", "10",
                           options = listOf("5", "10", "20")),
                   askSetting("/newest")),
            make = { s ->
                val n = (s["count"]?.toIntOrNull() ?: 10).coerceIn(1, 50)
                Recipe(
                    name = ask(s["ask"], "/newest").removePrefix("/"),
                    title = "Newest in ${File(home(s["folder"] ?: "~")).name}",
                    asks = listOf(ask(s["ask"], "/newest")),
                    folder = home(s["folder"] ?: "~"),
                    command = listOf("sh", "-c",
                        "ls -tp | grep -v / | head -n \"\$1\"", "sh", "$n"),
                    output = "text",
                    template = "newest")
            }))

        // The script's exit status is that of its last step, and "|| true" keeps it 0, so a
        // missing pmset doesn't turn the run into a failure.
        add(Template("machine", "How's this computer",
            "Uptime, free disk space and battery.",
            listOf(askSetting("/machine")),
            make = { s ->
                Recipe(
                    name = ask(s["ask"], "/machine").removePrefix("/"),
                    title = "This computer",
                    asks = listOf(ask(s["ask"], "/machine")),
                    folder = null,
                    command = listOf("sh", "-c", "uptime; " +
                        "df -h \$( [ -d /System/Volumes/Data ] && echo /System/Volumes/Data || echo / ) " +
                        "| tail -1 | awk '{print \"Disk: \" \$4 \" free of \" \$2}'; " +
                        "(pmset -g batt 2>/dev/null | tail -1) || true"),
                    output = "text",
                    template = "machine")
            }))

        // The name is always "backup", whatever the ask word, so seed's check for backup.json
        // finds this recipe. Here every "0" becomes 1, "500" becomes 365, and a non-number gives
        // Backup.defaultEvery().
        add(Template("backup", "Backups",
            "How old this computer's last backup is, where it goes and when it " +
            "runs, and what you'd need to restore the machine. It only looks.",
            listOf(Setting("every", "A backup is due every",
                       "How many days between backups is fine for this " +
                           "computer. Older than that shows yellow, twice " +
                           "that red.",
                       Backup.defaultEvery().toString(), options = listOf("1", "3", "7", "14")),
                   askSetting("/backup")),
            make = { s ->
                // Several words reach the same recipe.
                Recipe(
                    name = "backup",
                    title = "Backups",
                    asks = listOf(ask(s["ask"], "/backup"),
                                  "backup", "backups", "backup status").distinct(),
                    folder = null,
                    command = listOf("dorvavio:backup",
                                     (s["every"]?.toIntOrNull() ?: Backup.defaultEvery())
                                         .coerceIn(1, 365).toString()),
                    output = "text",
                    template = "backup")
            }))

        add(Template("space", "Free space on a drive",
            "How full a drive is, e.g. your backup drive or a shared disk.",
            listOf(Setting("folder", "Drive or folder", "Any folder on the drive, e.g. /Volumes/My Passport.", "/"),
                   askSetting("/space")),
            make = { s ->
                // On a Mac `/` is the read-only system volume; the files live
                // on /System/Volumes/Data, so that is the drive looked at.
                val folder = home(s["folder"] ?: "/")
                val target = when {
                    folder == "/" && File("/System/Volumes/Data").isDirectory -> "/System/Volumes/Data"
                    else -> folder
                }
                Recipe(
                    name = ask(s["ask"], "/space").removePrefix("/"),
                    title = "Space on ${if (target == "/" || target == "/System/Volumes/Data") "this computer" else File(target).name}",
                    asks = listOf(ask(s["ask"], "/space")),
                    folder = null,
                    command = listOf("sh", "-c",
                        "df -h \"\$1\" | tail -1 | awk '{print \$4 \" free of \" \$2 \" (\" \$5 \" used)\"}'",
                        "sh", target),
                    output = "text",
                    template = "space")
            }))

        // -mtime -1 means changed within the last 24 hours. The count covers every match, while at
        // most 15 paths are listed, with the leading "./" stripped.
        add(Template("today", "New files today",
            "What arrived in a folder in the last day, e.g. scans, photos or downloads.",
            listOf(Setting("folder", "Folder", "Which folder to look in (and inside it).", "~/Pictures"),
                   askSetting("/today")),
            make = { s ->
                Recipe(
                    name = ask(s["ask"], "/today").removePrefix("/"),
                    title = "New in ${File(home(s["folder"] ?: "~")).name}",
                    asks = listOf(ask(s["ask"], "/today")),
                    folder = home(s["folder"] ?: "~"),
                    command = listOf("sh", "-c",
                        "n=\$(find . -type f -mtime -1 ! -name '.*' | wc -l | tr -d ' '); echo \"\$n new since yesterday\"; " +
                        "find . -type f -mtime -1 ! -name '.*' | sed 's|^./||' | head -n 15"),
                    output = "text",
                    template = "today")
            }))

        // Nothing is run for this recipe: command stays empty, and save requires a non-blank
        // prompt instead.
        add(Template("prompt", "Ask Claude Code",
            "A prompt you save under a word. Claude Code answers it on this " +
            "computer, reading the folder and the web but changing nothing. " +
            "Words after the command are added to the prompt, and /reply " +
            "carries on the conversation.",
            listOf(Setting("folder", "Folder", "Where Claude Code looks, e.g. your projects folder or a notes folder.", "~/CLOUD/github"),
                   Setting("prompt", "Prompt", "What to ask, every time.",
                           "What changed in these projects since yesterday, and what looks stuck or unfinished?", long = true),
                   askSetting("/standup")),
            category = DEVELOPER) { s ->
            Recipe(name = ask(s["ask"], "/standup").removePrefix("/"),
                   title = "Claude: ${ask(s["ask"], "/standup").removePrefix("/")}",
                   asks = listOf(ask(s["ask"], "/standup")),
                   folder = home(s["folder"] ?: "~"),
                   command = emptyList(),
                   output = "claude",
                   template = "prompt",
                   prompt = s["prompt"]?.trim())
        })

        // The command is split on whitespace, so no single argument can contain a space. Any
        // output other than "page" is saved as "text".
        add(Template("script", "Your own script",
            "Runs a script you already have and sends what it prints, or the page it writes to the file named {page}.",
            listOf(Setting("folder", "Run it in", "The folder the script runs from.", "~"),
                   Setting("command", "Command", "The script and its arguments, e.g. ./report.sh --short", "./report.sh"),
                   Setting("output", "It returns", "text: what it prints. page: an HTML file it writes to {page}.", "text", options = listOf("text", "page")),
                   askSetting("/report")),
            category = DEVELOPER) { s ->
            Recipe(name = ask(s["ask"], "/report").removePrefix("/"),
                   title = "Script ${s["command"]?.substringBefore(' ') ?: ""}",
                   asks = listOf(ask(s["ask"], "/report")),
                   folder = home(s["folder"] ?: "~"),
                   command = (s["command"] ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() },
                   output = if (s["output"] == "page") "page" else "text",
                   template = "script")
        })
    }

    /**
     * ignoreUnknownKeys lets files with extra fields still load.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    /**
     * Names are 1 to 40 characters and start with a letter or digit, so "-x", "a/b" and "My" are
     * rejected.
     */
    private val SAFE = Regex("^[a-z0-9][a-z0-9_-]{0,39}$")

    fun template(id: String) = TEMPLATES.firstOrNull { it.id == id }

    private fun dir(config: HomeConfig) = File(config.dir, "recipes").apply { mkdirs() }

    /** Every saved recipe, in a sorted order; files that don't parse are
     *  skipped. */
    fun all(config: HomeConfig): List<Recipe> {
        // Seeding runs first, so the very first listing already holds the backup recipe.
        seed(config)
        // listFiles gives null when the folder can't be read, and orEmpty turns that into no
        // recipes.
        return dir(config).listFiles { f -> f.extension == "json" }.orEmpty()
            .sortedWith(RecipeFileComparator())
            .mapNotNull { f -> runCatching { json.decodeFromString<Recipe>(f.readText()) }.getOrNull() }
    }

    /** The saved recipes that aren't switched [Recipe.off]. */
    fun offered(config: HomeConfig) = all(config).filterNot { it.off }

    /** Save a recipe, overwriting one of the same name. Rejects names that
     *  aren't safe file names, and recipes with nothing to run. */
    fun save(config: HomeConfig, r: Recipe): Recipe {
        require(SAFE.matches(r.name)) { "A recipe name is lowercase letters, digits, - or _ (got \"${r.name}\")." }
        require(if (r.asksClaude) !r.prompt.isNullOrBlank() else r.command.isNotEmpty()) {
            if (r.asksClaude) "The recipe has no prompt." else "The recipe has no command."
        }
        File(dir(config), "${r.name}.json").writeText(json.encodeToString(r))
        return r
    }

    /** Switch a recipe off or back on without deleting it. Does nothing for a
     *  name no recipe has. */
    fun setOff(config: HomeConfig, name: String, off: Boolean) {
        // The lookup goes through all, not offered, so a recipe that is already off can be
        // switched back on.
        val r = all(config).firstOrNull { it.name == name } ?: return
        if (r.off != off) save(config, r.copy(off = off))
    }

    /**
     * This returns false when no file has that name.
     */
    fun remove(config: HomeConfig, name: String): Boolean =
        File(dir(config), "$name.json").delete()

    /** Which offered recipe this command names, if any. The match ignores
     *  case, a leading / and trailing . ! or ?. */
    fun find(config: HomeConfig, said: String): Recipe? {
        val s = said.trim().lowercase().trimEnd('.', '!', '?')
        // "Changes?" becomes "changes", which matches an ask of "/changes" once both slashes are
        // dropped.
        return offered(config).firstOrNull { r -> r.asks.any { it == s || it.removePrefix("/") == s.removePrefix("/") } }
    }

    // Adds the backup recipe once, on the first listing; one you delete
    // isn't brought back.
    private fun seed(config: HomeConfig) {
        if (config.backupSeeded) return
        // The flag is set before saving, so a save that fails inside runCatching isn't tried
        // again.
        config.backupSeeded = true
        val f = File(dir(config), "backup.json")
        // An empty map makes the recipe from its defaults: "/backup" and Backup.defaultEvery().
        if (!f.exists()) runCatching { save(config, template("backup")!!.make(emptyMap())) }
    }

    // What a run gives back: text to send, a page, or a problem.
    data class Result(val text: String? = null, val html: String? = null, val problem: String? = null)

    /** Runs one recipe, blocking until its command finishes or
     *  [timeoutMinutes] pass, when it's stopped. */
    fun run(r: Recipe, timeoutMinutes: Long = 5): Result {
        // The backup recipe is answered by Backup's own report, not by a command.
        if (r.command.firstOrNull() == "dorvavio:backup")
            return Result(text = Backup.report(r).take(3500))

        /**
         * Claude recipes are never run here. The problem text points to where they are answered.
         */
        if (r.asksClaude) return Result(problem = "${r.title} asks Claude Code, which can take a few minutes: " +
            "ask for it in Chief of Staff with ${r.asks.first()}.")

        // {page} is a temp file the command may write its HTML to.
        val page = File.createTempFile("recipe-${r.name}", ".html").also { it.delete(); it.deleteOnExit() }
        /**
         * The temp file was deleted right after creation, so it exists only if the command writes
         * it. An unwritten page then has length 0, and the finally removes any page that was
         * written.
         */
        try {
            val dir = r.folder?.let(::File)
            // A missing folder is reported before anything is started.
            if (dir != null && !dir.isDirectory) return Result(problem = "${r.title}: the folder ${r.folder} isn't there.")
            // {page} is replaced anywhere inside an argument, e.g. "--out={page}".
            val argv = r.command.map { it.replace("{page}", page.path) }
            // A command starting with . is looked up inside the recipe's folder.
            val exe = argv.first().let { if (dir != null && it.startsWith(".")) File(dir, it).path else it }
            // There is no shell, so arguments are passed as they are. A null dir runs in this
            // process's working directory. stderr is merged so failure messages carry the errors.
            val proc = runCatching { ProcessBuilder(listOf(exe) + argv.drop(1)).directory(dir).redirectErrorStream(true).start() }
                .getOrElse { return Result(problem = "${r.title} couldn't start: ${it.message}") }
            // Closing stdin gives end-of-input at once, so a command that reads input doesn't wait
            // for it.
            proc.outputStream.close( )
            // The reading is set up before waitFor. Reading only after exit would leave a command
            // that fills the pipe blocked until the timeout.
            val reading = proc.outputReading()
            if (!proc.waitFor(timeoutMinutes, TimeUnit.MINUTES)) { proc.destroyForcibly(); return Result(problem = "${r.title} took over $timeoutMinutes minutes.") }
            val out = reading.get()
            // Only the last 300 characters are shown, since errors usually come at the end of the
            // output.
            if (proc.exitValue() != 0) return Result(problem = "${r.title} failed: ${out.trim().takeLast(300)}")
            // A page recipe answers with the HTML it wrote to {page}.
            if (r.output == "page")
                // An empty file counts as no page.
                return page.takeIf { it.length() > 0 }?.let { Result(html = it.readText()) }
                    ?: Result(problem = "${r.title} didn't write its page.")
            // Printed text is redacted before it's sent.
            val shown = ClaudeSessions.redact(out.trim()).ifEmpty { "(nothing to report)" }
            // Text and the backup report are both capped at 3500 characters.
            return Result(text = shown.take(3500))
        } finally { page.delete() }
    }
}
