package app.dorvavio.home

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Point-in-time "what is the rig doing right now". Never touches the LAN (only
 * loopback, for Ollama's own endpoint).
 */
object LiveLoad {

    /**
     * How long a reading stays fresh. The render never waits: it gets the cached
     * value and, if that is stale, schedules a background refresh.
     */
    private const val FRESH_MS = 15_000L

    @Volatile private var cached: Load? = null
    @Volatile private var ticks: Pair<Long, Map<Int, Pair<String, Long>>>? = null
    private val reading = AtomicBoolean(false)

    /** Cached now(), never a blocking read. null until the first data arrives. */
    fun now(): Load? {
        val c = cached
        // The flag allows only one refresh thread at a time; callers arriving during a refresh
        // just get the cached value.
        if ((c == null || System.currentTimeMillis() - c.at > FRESH_MS) &&
            reading.compareAndSet(false, true)
        ) {
            // Runs as a daemon thread so a slow probe never holds the JVM open.
            Thread({
                try {
                    cached = read()
                } finally {
                    // Cleared in finally so a failed read cannot block every later refresh.
                    reading.set(false)
                }
            }, "dorvavio-load").apply { isDaemon = true }.start()
        }
        // Returns the value read before any refresh, so a stale reading is served once more, and
        // null on the very first call.
        return c
    }

    /** Reads the rig right now (a handful of process spawns). Degrades to a value
     *  with `at` set and everything else left at its default. */
    fun read(probe: Probe = Probe()): Load = try {
        readLoad(probe)
    } catch (_: Throwable) {
        Load(System.currentTimeMillis())
    }

    private fun readLoad(probe: Probe): Load {
        // A missing os.name counts as not macOS.
        val mac = probe.prop("os.name").orEmpty().startsWith("Mac")
        val cores = probe.cores() ?: 0

        // ---- GPUs ----
        val gpus: List<GpuLoad> = when {
            mac -> {
                val io = probe.run("ioreg", "-r", "-d", "1", "-w", "0", "-c", "IOAccelerator")
                LoadNow.macGpuUtil(io)?.let {
                    listOf(GpuLoad(it))
                } ?: emptyList()
            }
            Discovery.facts().gpus.any { it.vendor == "nvidia" } -> LoadNow.nvidia(
                probe.run(
                    "nvidia-smi",
                    "--query-gpu=utilization.gpu,memory.used,memory.total,temperature.gpu,power.draw",
                    "--format=csv,noheader,nounits",
                ),
            )
            else -> emptyList() // other vendors: no reading
        }

        // ---- Ollama (loopback only, short timeouts) ----
        // Which models are loaded counts as load.
        val models = LoadNow.ollama(
            runCatching {
                // A refused or timed-out connection becomes null through getOrNull rather than
                // failing the whole reading.
                val c = URI("http://127.0.0.1:11434/api/ps").toURL().openConnection() as HttpURLConnection
                c.connectTimeout = 500
                c.readTimeout = 1500
                try {
                    c.inputStream.bufferedReader().readText()
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
        )

        return if (mac) {
            val at = System.currentTimeMillis()
            Load(
                at, cores,
                load1x100 = LoadNow.macLoadavg(probe.run("sysctl", "-n", "vm.loadavg")) ?: 0,
                memTotalMb = (probe.ramBytes() ?: 0L) / 1_048_576,
                memFreeMb = LoadNow.vmStatFreeMb(probe.run("vm_stat")) ?: 0L,
                swapUsedMb = LoadNow.macSwapUsedMb(probe.run("sysctl", "-n", "vm.swapusage")) ?: 0L,
                gpus = gpus,
                busiest = LoadNow.psBusiest(head(40, "ps", "-Ao", "pcpu=,comm=", "-r")),
                container = false,
                models = models,
            )
        } else {
            val (total, free, swap) = LoadNow.meminfo(probe.read("/proc/meminfo")) ?: Triple(0L, 0L, 0L)
            Load(
                System.currentTimeMillis(),
                cores,
                load1x100 = LoadNow.loadavg(probe.read("/proc/loadavg")) ?: 0,
                memTotalMb = total, memFreeMb = free, swapUsedMb = swap,
                gpus = gpus,
                busiest = linuxBusiest(),
                container = Backup.inContainer(),
                models = models,
            )
        }
    }

    /** Runs a command but reads at most [n] lines of its output, then kills it.
     *  null on any failure. */
    private fun head(n: Int, vararg argv: String): String? = try {
        ProcessBuilder(*argv).redirectError(ProcessBuilder.Redirect.DISCARD).start().let { p ->
            try {
                // Closing stdin keeps the command from waiting for input.
                p.outputStream.close()
                p.inputStream.bufferedReader().lineSequence().take(n).joinToString("\n")
            } finally {
                // Kills the command once n lines are read, instead of waiting for it to finish.
                p.destroy()
            }
        }
    } catch (_: Throwable) { null }

    /** Diffs per-process CPU ticks from /proc against the previous call's sample.
     *  Empty on the first call, when there is nothing to compare against. */
    private fun linuxBusiest(): List<ProcLoad> {
        val now = System.nanoTime()
        // Only all-digit directory names under /proc are process ids.
        val cur = File("/proc").listFiles { f -> f.isDirectory && f.name.all { it.isDigit() } }
            ?.mapNotNull { d ->
                val s = runCatching { File(d, "stat").readText() }.getOrNull()
                    ?: return@mapNotNull null
                LoadNow.procStat(s)?.let { d.name.toInt() to it }
            }?.toMap().orEmpty()
        // The new sample replaces the old one before the diff, so the next call compares against
        // this one. The first call has no previous sample and returns empty.
        val prev = ticks.also { ticks = now to cur } ?: return emptyList()
        // Elapsed time in seconds; samples taken 2,000,000,000 ns apart give 2.0.
        return LoadNow.procBusiest(prev.second, cur, (now - prev.first) / 1e9)
    }
}
