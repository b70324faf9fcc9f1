package app.dorvavio.home

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Your own read-only snapshot: hardware, toolchains, git branches, Claude sessions, recipes, and a few derived operator tags.
 * Best-effort — any probe that finds nothing stays empty.
 *
 * Facts are cached with a TTL (not once per process) and refreshed in the background once stale.
 */
object Discovery {
    const val REFRESH_MS = 600_000L // 10 min

    /**
     * Timestamp in ms paired with the snapshot; volatile so readers see a swapped pair without
     * taking the lock.
     */
    @Volatile private var cached: Pair<Long, Facts>? = null
    private val refreshing = AtomicBoolean(false)

    fun facts(): Facts {
        // First call blocks on the lock; a thread that waited re-reads the cache so gather() runs
        // only once.
        val c = cached ?: return synchronized(this) {
            cached?.second ?: gather().also { cached = System.currentTimeMillis() to it }
        }
        // Stale: serve it anyway, refresh behind.
        if (System.currentTimeMillis() - c.first > REFRESH_MS && refreshing.compareAndSet(false, true)) {
            // compareAndSet lets a single refresh run at a time; daemon so it never holds the JVM
            // open at exit.
            Thread({ refresh() }, "dorvavio-discovery").apply { isDaemon = true }.start()
        }
        // Callers never wait on a refresh; they get the stale snapshot until the new one lands.
        return c.second
    }

    private fun refresh() = try {
        cached = System.currentTimeMillis() to gather()
    } finally {
        // Cleared in finally so a refresh that throws doesn't block every later one.
        refreshing.set(false)
    }

    /**
     * Any exception from a probe discards all facts and yields an empty Facts().
     */
    fun gather(p: Probe = Probe()): Facts = runCatching {
        val os = p.prop("os.name") ?: ""
        val mac = os.startsWith("Mac")
        val home = p.prop("user.home") ?: ""
        // Xcode Command Line Tools (or full Xcode) installed; probes of tools that ship with
        // them gate on this instead of on the binary merely being present.
        val devTools = if (mac) p.run("xcode-select", "-p") != null else true
        val osName = if (mac) "macOS" + (p.run("sw_vers", "-productVersion")?.let { " $it" } ?: "")
                     else osRelease(p.read("/etc/os-release")) ?: p.prop("os.name")
        // Normalises JVM names: amd64 → x86_64, arm64 → aarch64; others pass through.
        val arch = p.prop("os.arch")
            ?.let { if (it == "amd64") "x86_64" else if (it == "arm64") "aarch64" else it }
        val cpu = if (mac) p.run("sysctl", "-n", "machdep.cpu.brand_string")
                  else cpuModel(p.read("/proc/cpuinfo"))
        val cores = p.cores()
        // 1L shl 29 is half a GiB, e.g. 8.5 GiB → 9, 8.4 GiB → 8.
        val ramGb = p.ramBytes()?.let { ((it + (1L shl 29)) shr 30).toInt() } // round half-up to whole GiB
        val gpus = if (mac) macGpus(p.run("system_profiler", "SPDisplaysDataType"))
                   else nvidiaGpus(p.run("nvidia-smi", "--query-gpu=name,memory.total",
                          "--format=csv,noheader,nounits"))
                     .ifEmpty { if (p.exists("/dev/nvidia0")) listOf(Gpu("NVIDIA GPU", "nvidia")) else emptyList() }
        // Output with no version number still records the tool as "present".
        val docker = p.run("docker", "--version")?.let { version(it) ?: "present" }
        val xcode = if (mac && devTools) p.run("xcodebuild", "-version")?.let { version(it) ?: "present" } else null
        val sdk = listOfNotNull(p.env("ANDROID_HOME"), p.env("ANDROID_SDK_ROOT"),
                                "$home/Library/Android/sdk", "$home/Android/Sdk")
            .firstOrNull { it.isNotBlank() && (p.exists("$it/platform-tools") || p.exists("$it/platforms")) }
            ?.let { if (home.isNotEmpty() && it.startsWith(home)) "~" + it.removePrefix(home) else it }
        val python = if (devTools) p.run("python3", "--version")?.let { version(it) } else null
        val node = p.run("node", "--version")?.let { version(it) }
        val cargo = (p.run("cargo", "--version")
            ?: if (home.isEmpty()) null else p.run("$home/.cargo/bin/cargo", "--version"))
            ?.let { version(it) ?: "present" }
        // uv off PATH: also tried at ~/.local/bin and ~/.cargo/bin.
        val uv = (p.run("uv", "--version")
            ?: if (home.isEmpty()) null else listOf("$home/.local/bin/uv", "$home/.cargo/bin/uv")
                .firstNotNullOfOrNull { p.run(it, "--version") })
            ?.let { version(it) ?: "present" }
        Facts(osName, arch, cpu, cores, ramGb, gpus, docker, xcode, sdk, python, node, cargo, uv)
    }.getOrDefault(Facts())

    /** First dotted version (2+ segments) in a `<tool> --version` line, e.g. "git version 2.53.0" → "2.53.0".
     *  Null = no number — some callers fall back to "present". */
    fun version(out: String): String? =
        Regex("""\d+(\.\d+)+""").find(out)?.value

    /** Human distro name out of os-release text ("Arch Linux", "Ubuntu 24.04 LTS"); null if absent. */
    fun osRelease(text: String?): String? =
        text?.lineSequence()?.firstOrNull { it.startsWith("PRETTY_NAME=") }
            ?.substringAfter('=')?.trim()?.trim('"')?.takeIf { it.isNotEmpty() }

    /** /proc/cpuinfo model string, whitespace-collapsed (x86 "model name", arm "Model"). */
    fun cpuModel(text: String?): String? {
        val lines = text?.lines().orEmpty()
        // Key must equal the text before the first colon; an empty value is null so "Model" is
        // tried next.
        fun field(k: String): String? =
            lines.firstOrNull { it.substringBefore(':').trim() == k }?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() }
        return (field("model name") ?: field("Model"))
            ?.replace(Regex("\\s+"), " ")
    }

    /** `nvidia-smi --query-gpu=name,memory.total --format=csv,noheader,nounits` → one Gpu per "name, MiB" line. */
    fun nvidiaGpus(csv: String?): List<Gpu> =
        csv.orEmpty().lines().mapNotNull { line ->
            val parts = line.split(',').map { it.trim() }
            // Blank lines, such as a trailing newline, yield no Gpu.
            val model = parts.first().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // VRAM stays null when the second field is missing or not numeric.
            Gpu(model, "nvidia", parts.getOrNull(1)?.toLongOrNull())
        }

    /** system_profiler SPDisplaysDataType → one Gpu per display controller (VRAM matched by position). */
    fun macGpus(text: String?): List<Gpu> {
        val out = mutableListOf<Gpu>()
        text.orEmpty().lines().forEach { line ->
            val k = line.substringBefore(':').trim()
            val v = line.substringAfter(':', "").trim()
            when {
                // A Chipset line starts a new Gpu; VRAM lines before any chipset are dropped.
                k == "Chipset Model" && v.isNotEmpty() -> out += Gpu(v, vendorOf(v))
                // "VRAM" entries arrive in controller order; only the first one per controller is kept.
                k.startsWith("VRAM") && out.isNotEmpty() && out.last().vramMb == null ->
                    Regex("""(\d+)\s*(GB|MB)""").find(v)?.let {
                        // "GB" is scaled by 1024, e.g. "8 GB" → 8192 MB.
                        out[out.lastIndex] = out.last().copy(
                            vramMb = it.groupValues[1].toLong() * if (it.groupValues[2] == "GB") 1024 else 1
                        )
                    }
            }
        }
        return out
    }

    /**
     * First match wins, so NVIDIA terms are tested before "amd" and "intel".
     */
    fun vendorOf(model: String): String = with(model.lowercase()) {
        when {
            "nvidia" in this || "geforce" in this || "rtx" in this -> "nvidia"
            "apple" in this -> "apple"
            "amd" in this || "radeon" in this -> "amd"
            "intel" in this -> "intel"
            else -> ""
        }
    }

    /** Used by repos(): shorten $HOME to ~. */
    private fun tilde(path: String): String =
        with(System.getProperty("user.home")!!) { if (path.startsWith(this)) "~" + path.removePrefix(this) else path }

    /** The current branch (or a 9-char detached SHA) via .git, without shelling out to git itself. */
    fun branch(dir: File): String? = runCatching {
        val git = File(dir, ".git")
        val gitDir = if (git.isFile) {
            // A worktree's .git is a file: "gitdir: <path>", relative to the checkout.
            val target = File(git.readText().trim().removePrefix("gitdir:").trim())
            // Relative gitdir paths resolve against the checkout, not the working directory.
            if (target.isAbsolute) target else File(dir, target.path)
        } else git
        val head = File(gitDir, "HEAD").readText().trim()
        // Only a refs/heads/ prefix is stripped; other refs come back whole.
        if (head.startsWith("ref:")) head.removePrefix("ref:").trim().removePrefix("refs/heads/")
        else head.take(9)
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** The registered handoff projects with their branches — paths shown with $HOME as ~. */
    fun repos(config: HomeConfig): List<Repo> = runCatching {
        // Sorted by project name and capped at 200 entries.
        config.handoffProjects.entries.sortedBy { it.key }.take(200)
            .map { Repo(it.key, tilde(it.value.path), branch(it.value)) }
    }.getOrDefault(emptyList())

    /** Up to 15 Claude sessions; empty on any failure. */
    fun sessions(claude: ClaudeSessions): List<SessionInfo> = runCatching {
        // Keeps the first 15 in list() order.
        claude.list().take(15).map {
            SessionInfo(it.name, it.folder, it.state, it.since, it.id)
        }
    }.getOrDefault(emptyList())

    /** This host's registry entry. Facts, repos and sessions are read here unless the caller already has them. */
    fun entry(
        config: HomeConfig,
        name: String,
        known: Facts? = null,
        repoList: List<Repo>? = null,
        sessionList: List<SessionInfo>? = null,
    ): InventoryEntry = InventoryEntry(
        name = name,
        kind = "local",
        status = "online",
        build = Build.commit,
        capabilities = Inventory.tags(known ?: facts(), config.staffSkillsRaw).toList(),
        facts = known ?: runCatching { Backup.host(config) }.getOrNull().let { h ->
            // Backup, disks, drives and memory come from the backup host probe when it answers.
            facts().copy(
                backup = h?.backup,
                disks = h?.disks ?: emptyList(),
                drives = h?.drives ?: emptyList(),
                memory = h?.memory,
            )
        },
        recipes = runCatching { Recipes.offered(config) }.getOrDefault(emptyList()).map {
            // Without an ask, the recipe is offered as "/" plus its name.
            RecipeInfo(it.asks.firstOrNull() ?: "/${it.name}", it.title, it.name, it.output)
        },
        repos = repoList ?: repos(config),
        sessions = sessionList ?: if (config.shareClaude) sessions(ClaudeSessions()) else emptyList(),
        lastSeen = System.currentTimeMillis(),
    )
}
