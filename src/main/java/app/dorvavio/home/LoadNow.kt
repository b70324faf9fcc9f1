/*
 * Turns host load readings into an IDLE/BUSY/FULL verdict with short summaries and labelled detail
 * rows, and parses raw text from system sources into the numbers those readings hold. verdict is
 * the core: line, lines and text all call it, so a stale or missing reading drops the headline
 * everywhere. add keeps a rolling window of CPU, GPU and memory figures per history, and
 * encode/decode store the history map as JSON. The parsers return null or empty results on bad
 * input instead of throwing.
 */
package app.dorvavio.home

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*

object LoadNow {
    // Severity levels are ordered numerically because verdict takes the maximum of its reasons.
    const val IDLE = 0
    const val BUSY = 1
    const val FULL = 2

    // Readings older than three minutes produce no verdict.
    const val STALE_MS = 3 * 60 * 1000L

    // Readings kept per history lane.
    const val KEEP = 120

    // Unknown keys are ignored so that stored JSON with extra fields still decodes.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // Rounds to tenths of a GB, half up: 1536 MB gives (15360+512)/1024 = 15, printed as "1.5 GB".
    fun gb(mb: Long): String = "${(mb * 10 + 512) / 1024 / 10}.${(mb * 10 + 512) / 1024 % 10} GB"

    fun verdict(l: Load?, now: Long = System.currentTimeMillis()): Verdict? {
        // A null reading, an unstamped one (at = 0) or a stale one yields null.
        if (l == null || l.at == 0L || now - l.at > STALE_MS) return null
        val reasons = mutableListOf<Pair<Int, String>>()

        val free = l.memFreeMb
        if (l.memTotalMb > 0) {
            // The low-memory floor is the larger of 2048 MB and 5% of total. With 65536 MB total
            // it is 3276 MB, so free memory below that is FULL, and below 9830 MB (15%) it is
            // BUSY.
            val tight = maxOf(2048L, l.memTotalMb / 20)
            when {
                free < tight -> reasons += FULL to "${gb(free)} memory free"
                free < l.memTotalMb * 15 / 100 -> reasons += BUSY to "${gb(free)} memory free"
            }
        }
        when {
            // cpuPct can exceed 100 when more work is waiting than there are cores, so 150 marks
            // FULL.
            l.cpuPct >= 150 -> reasons += FULL to l.cpuWords
            l.cpuPct >= 70 -> reasons += BUSY to l.cpuWords
        }
        l.gpuPct?.let {
            // GPU load can raise the level only to BUSY.
            if (it >= 70) reasons += BUSY to "GPU $it%"
        }

        if (reasons.isEmpty()) {
            val gpu = l.gpuPct?.let { " · GPU $it%" } ?: ""
            return Verdict(IDLE, "${l.cpuWords}$gpu · ${gb(free)} free")
        }
        // Level is the worst reason, and reasons are listed worst first. The top process is named
        // only when it uses at least one core (cores10 is in tenths).
        val level = reasons.maxOf { it.first }
        val tag = l.busiest.firstOrNull()?.takeIf { it.cores10 >= 10 }?.let { " (${it.name})" } ?: ""
        return Verdict(level, reasons.sortedByDescending { it.first }.joinToString(", ") { it.second } + tag)
    }

    fun line(l: Load?, now: Long = System.currentTimeMillis()): String? {
        // verdict returns non-null only for a non-null l, so the l!! below cannot throw.
        val v = verdict(l, now) ?: return null
        return listOf(v.word, l!!.cpuWords, l.gpuPct?.let { "GPU $it%" }, "${gb(l.memFreeMb)} free")
            .filterNotNull()
            .joinToString(" · ")
    }

    fun lines(l: Load, now: Long = System.currentTimeMillis()): List<Pair<String, String>> = buildList {
        // The "Now" row appears only for a fresh reading. text filters it out by this exact label,
        // so both must change together.
        verdict(l, now)?.let { add("Now" to "${it.word}: ${it.why}") }
        // Above 100% the percentage is dropped, and the load figure is described as overcommitted.
        add(
            "CPU" to if (l.cpuPct <= 100) {
                "${l.cpuPct}% · ${l.loadWords} on ${l.cores} cores"
            } else {
                "${l.loadWords} on ${l.cores} cores: more work waiting than cores"
            },
        )
        if (l.memTotalMb > 0) {
            add(
                "Memory" to buildString {
                    append("${gb(l.memFreeMb)} free of ${gb(l.memTotalMb)}")
                    if (l.swapUsedMb > 0) append(" · ${gb(l.swapUsedMb)} in swap")
                },
            )
        }
        l.gpus.forEachIndexed { i, g ->
            val name = if (l.gpus.size > 1) "GPU $i" else "GPU"
            val text = listOfNotNull(
                g.util?.let { "$it% busy" },
                g.memUsedMb?.let { used -> "${gb(used)}${g.memTotalMb?.let { " of ${gb(it)}" } ?: ""} used" },
                g.tempC?.let { "$it °C" },
                g.powerW?.let { "$it W" },
            ).joinToString(" · ").ifEmpty { "no reading" }
            add(name to text)
        }
        if (l.models.isNotEmpty()) {
            add("Models loaded" to l.models.joinToString(", ") { m -> "${m.name}${if (m.vramMb > 0) " (${gb(m.vramMb)})" else ""}" })
        }
        if (l.busiest.isNotEmpty()) {
            // cores10 is in tenths: 15 prints as "1.5 cores".
            add((if (l.container) "Busiest in Dorvavio" else "Busiest") to l.busiest.joinToString(", ") { "${it.name} ${it.cores10 / 10}.${it.cores10 % 10} cores" })
        }
    }

    fun text(l: Load, now: Long = System.currentTimeMillis()): String {
        val head = listOfNotNull(verdict(l, now)?.word)
        val rest = lines(l, now).filter { it.first != "Now" }.map { "${it.first} ${it.second}" }
        return (head + rest).joinToString(" · ")
    }

    fun encode(h: Map<String, LoadHistory>): String = json.encodeToString(h)

    // Null or malformed text gives an empty map, so a corrupt store starts fresh instead of
    // throwing.
    fun decode(text: String?): Map<String, LoadHistory> =
        runCatching { json.decodeFromString<Map<String, LoadHistory>>(text ?: "{}") }.getOrDefault(emptyMap())

    fun encodeOne(l: Load): JsonElement = json.encodeToJsonElement(l)

    fun decodeOne(e: JsonElement?): Load? =
        if (e == null) null else runCatching { json.decodeFromJsonElement<Load>(e) }.getOrNull()

    fun add(h: LoadHistory?, l: Load): LoadHistory {
        val old = h ?: LoadHistory(l)
        // A reading with the same timestamp as the current one leaves the history unchanged.
        if (h != null && h.now.at == l.at) return h // same reading delivered twice
        // -1 stands for a missing GPU reading
        return LoadHistory(
            l,
            addKept(old.cpu, l.cpuPct.coerceIn(0, 999)),
            addKept(old.gpu, l.gpuPct ?: -1),
            addKept(old.mem, l.memPct),
        )
    }

    // Appends, then keeps only the newest KEEP values, so the 121st push drops the oldest.
    private fun <T> addKept(list: List<T>, v: T): List<T> = (list + v).takeLast(KEEP)

    fun loadavg(text: String?): Int? =
        text?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.toDoubleOrNull()?.times(100)?.toInt()

    // macOS wraps the load averages in braces; drop the opening one
    fun macLoadavg(text: String?): Int? = loadavg(text?.trim()?.removePrefix("{"))

    fun meminfo(text: String?): Triple<Long, Long, Long>? {
        val kb =
            (text ?: "").lines()
                .associate {
                    // Each "Key: value kB" line maps to its number, with 0 when unparsable. A
                    // repeated key keeps its last value.
                    it.substringBefore(':').trim() to (it.substringAfter(':').trim().split(' ').firstOrNull()?.toLongOrNull() ?: 0L)
                }
        // Returns null without a positive MemTotal.
        val total = kb["MemTotal"]?.takeIf { it > 0 } ?: return null
        // MemAvailable is preferred, with MemFree as the fallback.
        val available = kb["MemAvailable"] ?: kb["MemFree"] ?: 0L
        // Converts kB to MB. Swap used is SwapTotal minus SwapFree.
        return Triple(total / 1024, available / 1024, ((kb["SwapTotal"] ?: 0L) - (kb["SwapFree"] ?: 0L)) / 1024)
    }

    private fun vmStatPages(t: String, k: String) =
        Regex("Pages $k:\\s+(\\d+)").find(t)?.groupValues?.get(1)?.toLongOrNull()

    fun vmStatFreeMb(text: String?): Long? {
        if (text == null) return null
        // Page size falls back to 4096 bytes when no size line is found.
        val page = Regex("page size of (\\d+) bytes").find(text)?.groupValues?.get(1)
            ?.toLongOrNull() ?: 4096L
        val free = vmStatPages(text, "free") ?: return null
        // Inactive pages count as free: (1000+3000) pages × 16384 bytes / 1048576 = 62 MB.
        return (free + (vmStatPages(text, "inactive") ?: 0L)) * page / 1048576
    }

    // Only M or G suffixes match, and G is multiplied by 1024, so "used = 1.50G" gives 1536.
    fun macSwapUsedMb(text: String?): Long? = Regex("used = ([\\d.]+)([MG])").find(text ?: "")?.let {
        val v = it.groupValues[1].toDouble()
        if (it.groupValues[2] == "G") v * 1024 else v
    }?.toLong()

    // When several devices report, the highest utilisation wins.
    fun macGpuUtil(text: String?): Int? =
        Regex("\"Device Utilization %\"=(\\d+)").findAll(text ?: "")
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .maxOrNull()

    fun nvidia(csv: String?): List<GpuLoad> =
        (csv ?: "").lines()
            .filter { it.isNotBlank() }
            .map {
                // Fields map by position to GpuLoad. A missing or non-numeric field becomes null,
                // and the last field is rounded.
                val p = it.split(',').map { f -> f.trim() }

                fun n(i: Int): Double? = p.getOrNull(i)?.toDoubleOrNull()
                GpuLoad(n(0)?.toInt(), n(1)?.toLong(), n(2)?.toLong(), n(3)?.toInt(), n(4)?.let { d -> Math.round(d).toInt() })
            }

    // Sums the ps CPU percentages per command name.
    fun psBusiest(text: String?): List<ProcLoad> =
        top(
            (text ?: "").lines().mapNotNull { raw ->
                val t = raw.trim()
                val sp = t.indexOf(' ')
                // Lines with no leading number, such as a header, are skipped. The command keeps
                // only its final path segment.
                if (sp <= 0) return@mapNotNull null
                val pct = t.substring(0, sp).toDoubleOrNull() ?: return@mapNotNull null
                val name = t.substring(sp).trim().substringAfterLast('/')
                if (name.isEmpty()) null else name to pct
            },
        )

    // Sums per name, keeps totals of at least 50%, and takes the top three as tenths of a core:
    // 152.0 gives 15.
    private fun top(rows: List<Pair<String, Double>>): List<ProcLoad> =
        rows.groupBy({ it.first }, { it.second })
            .mapValues { (_, v) -> v.sum() }
            .filterValues { it >= 50.0 }
            .entries
            .sortedByDescending { it.value }
            .take(3)
            .map { ProcLoad(it.key, Math.round(it.value / 10).toInt()) }

    fun procStat(text: String): Pair<String, Long>? {
        // The name spans the first '(' to the last ')', so a name containing spaces or parentheses
        // stays whole.
        val name = text.substringAfter('(', "").substringBeforeLast(')', "").takeIf { it.isNotEmpty() } ?: return null
        val f = text.substringAfterLast(") ").split(' ')
        // fields after the command name: state is 0, utime 11, stime 12
        val utime = f.getOrNull(11)?.toLongOrNull() ?: return null
        val stime = f.getOrNull(12)?.toLongOrNull() ?: 0L
        return name to (utime + stime)
    }

    fun procBusiest(
        before: Map<Int, Pair<String, Long>>,
        after: Map<Int, Pair<String, Long>>,
        seconds: Double,
    ): List<ProcLoad> {
        // Guards the division below.
        if (seconds <= 0) return emptyList()
        val rows = after.mapNotNull { (pid, now) ->
            val was = before[pid]?.takeIf { it.first == now.first }?.second ?: return@mapNotNull null
            now.first to (maxOf(now.second - was, 0L) / seconds)
        }
        return top(rows)
    }

    fun ollama(text: String?): List<ModelLoad> = if (text == null) emptyList() else runCatching {
        // A missing "models" key throws inside runCatching and yields an empty list. size_vram
        // bytes become MB.
        Json.parseToJsonElement(text).jsonObject["models"]!!.jsonArray.map { m ->
            val o = m.jsonObject
            ModelLoad(
                o["name"]?.jsonPrimitive?.content ?: "?",
                (o["size_vram"]?.jsonPrimitive?.longOrNull ?: 0L) / 1048576,
            )
        }
    }.getOrDefault(emptyList())
}
