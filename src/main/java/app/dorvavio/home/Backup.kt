package app.dorvavio.home

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Is this computer's backup done? Reads the backup report (backup-report.sh),
 * either from a local look at this machine or from the file the updater leaves,
 * and turns it into a fact, a verdict and the machine's disks, drives and memory.
 */
object Backup {
    const val COMMAND = "dorvavio:backup"

    /** Where the kit's update machinery leaves its backups report. */
    const val FILE = "backup"

    /** A report file older than this gets an "as it stood" note. */
    private const val FRESH_MS = 45L * 60_000

    /** Re-look at this machine's backups in the background at most this often. */
    private const val LOOK_MS = 15L * 60_000
    private const val DAY = 86400L
    const val OK = "ok"
    const val DUE = "due"
    const val OVERDUE = "overdue"

    /** The latest look's answer and when it came; null until a look has answered. */
    @Volatile
    private var cached: Pair<Long, String>? = null

    private val looking = AtomicBoolean(false)

    /** Runs inside the kit's container: the updater's dir is set, or /.dockerenv exists. */
    fun inContainer(): Boolean =
        !System.getenv("DORVAVIO_UPDATE_DIR").isNullOrBlank() || File("/.dockerenv").exists()
    /** The default interval in days: 3 on a Mac, 1 elsewhere. */
    fun defaultEvery(os: String = System.getProperty("os.name").orEmpty()): Int =
        if (os.startsWith("Mac", true)) 3 else 1

    /** The judgement period in days: the recipe command's first argument,
     *  clamped to 1..365, else the default. */
    fun every(r: Recipe?): Int =
        r?.command?.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 365) ?: defaultEvery()

    /** The backup recipe among those offered, if any. */
    private fun recipe(config: HomeConfig): Recipe? =
        runCatching { Recipes.offered(config) }.getOrNull()
            ?.firstOrNull { it.command.firstOrNull() == COMMAND }

    /** The report text and its age in ms: the local look outside a container
     *  (age 0), else the updater's report file; null when neither has one. */
    private fun raw(dir: File, now: Long, container: Boolean, look: () -> String?): Pair<String, Long>? {
        if (!container) {
            // A blank local answer falls through to the report file.
            look()?.takeIf { it.isNotBlank() }?.let { return it to 0L }
        }
        val f = File(dir, FILE)
        // An empty file counts as no report. Its age is measured from its modification time.
        if (f.isFile && f.length() > 0) return f.readText() to (now - f.lastModified())
        return null
    }

    /** Split a report into its judgement fact, read from a "#facts " first
     *  line, and the report body without the "#" lines. */
    internal fun parse(raw: String, every: Int): Pair<BackupFact?, String> {
        // This drops every "#" line, including the #disk, #drive and #mem rows that machine()
        // reads.
        val clean = raw.trim().lines().filterNot { it.startsWith("#") }.joinToString("\n").trim()
        // The fact is read only when the trimmed first line is "#facts ". A missing key gives last
        // = 0 or count = 0, and state() then reads these as DUE and OVERDUE.
        val fact = raw.trim().lines().firstOrNull()?.takeIf { it.startsWith("#facts ") }
            ?.let { head ->
                BackupFact(
                    parseValue(head, "last").toLongOrNull() ?: 0L,
                    parseValue(head, "count").toIntOrNull() ?: 0,
                    head.substringAfter(" what=", "").substringBefore(" (").trim(),
                    parseValue(head, "offsite") == "1",
                    every,
                    parseValue(head, "zone"),
                    clean.substringBefore("\n\n").lines()
                        .filter { it.startsWith("• ") }.map { it.removePrefix("• ").trim() })
            }
        return fact to clean
    }

    /**
     * The value runs up to the next whitespace. A missing key gives an empty string.
     */
    private fun parseValue(head: String, k: String): String =
        (Regex("""\b$k=(\S*)""").find(head))?.groupValues?.get(1).orEmpty()

    /**
     * One look, the whole machine's picture: the backup fact (when the backup
     * recipe is offered) and the disks, drives and memory from the report.
     */
    fun host(
        config: HomeConfig,
        dir: File = UpdateSignal.defaultDir(),
        container: Boolean = inContainer(),
        look: () -> String? = { lookCached() },
    ): Host? {
        val (text, _) = raw(dir, System.currentTimeMillis(), container, look) ?: return null
        val (disks, drives, mem) = machine(text)
        // If the recipe lookup fails, backup is null, but disks, drives and memory still come
        // through.
        val recipe = recipe(config)
        return Host(
            backup = recipe?.let { parse(text, every(it)).first },
            disks = disks,
            drives = drives,
            memory = mem,
        )
    }

    /** The machine rows from a raw report: #disk sizes in KB rounded to GiB,
     *  #drive sizes in bytes rounded to GB, #mem in KB as tenths of a GiB. */
    internal fun machine(raw: String): Triple<List<Disk>, List<Drive>, Memory?> {
        val rows = raw.lines()
            .filter { it.startsWith("#disk\t") || it.startsWith("#drive\t") || it.startsWith("#mem\t") }
            .map { it.split('\t') }
        // Rows shorter than their fields are dropped rather than indexed past their end.
        val disks = rows.filter { it[0] == "#disk" && it.size >= 6 }
            .map { Disk(it[1], it[2], gb(it[3]), gb(it[4]), gb(it[5])) }
        // Bytes are rounded to the nearest decimal GB: 500,107,862,016 gives 500. The fourth
        // column is optional and defaults to empty.
        val drives = rows.filter { it[0] == "#drive" && it.size >= 3 }.map { d ->
            Drive(d[1], ((d[2].toLongOrNull() ?: 0L) + 500_000_000) / 1_000_000_000, d.getOrElse(3) { "" }.trim())
        }
        // Only the first usable #mem row counts.
        val mem = rows.firstOrNull { it[0] == "#mem" && it.size >= 5 }
            ?.let { Memory(gb10(it[1]), gb10(it[2]), gb10(it[3]), gb10(it[4])) }
        return Triple(disks, drives, mem)
    }

    /**
     * Rounds KB to the nearest GiB by adding half a GiB first: 1,572,864 KB (1.5 GiB) gives 2. A
     * non-numeric field counts as 0.
     */
    private fun gb(kb: String): Long = ((kb.toLongOrNull() ?: 0L) + 512 * 1024) / (1024 * 1024)
    /**
     * Tenths of a GiB, rounded: 8,388,608 KB gives 80, meaning 8.0 GiB.
     */
    private fun gb10(kb: String): Long = ((kb.toLongOrNull() ?: 0L) * 10 + 512 * 1024) / (1024 * 1024)

    /** The judgement fact alone, for callers that want only the verdict. */
    fun fact(
        config: HomeConfig,
        dir: File = UpdateSignal.defaultDir(),
        container: Boolean = inContainer(),
        look: () -> String? = { lookCached() },
    ): BackupFact? = host(config, dir, container, look)?.backup

    /**
     * The latest look's answer. The first call looks in place; later calls
     * return the cached answer and refresh it in the background once it is
     * older than [LOOK_MS].
     */
    private fun lookCached(): String? {
        val c = cached
        // This is checked again under the lock, so callers racing on the first call run the script
        // once. A null answer is not cached, so the next call looks in place again.
        if (c == null) return synchronized(this) {
            cached?.second ?: look()?.also { cached = System.currentTimeMillis() to it }
        }
        // compareAndSet lets only one background refresh run at a time. Meanwhile callers get the
        // stale answer. A failed refresh keeps the old answer and its old time, so the next call
        // tries again.
        if (System.currentTimeMillis() - c.first > LOOK_MS && looking.compareAndSet(false, true)) {
            // The thread is a daemon, so a slow refresh never keeps the JVM alive.
            Thread({
                try {
                    look()?.let { cached = System.currentTimeMillis() to it }
                } finally {
                    // The flag is cleared in finally, so a refresh that throws doesn't block every
                    // later refresh.
                    looking.set(false)
                }
            }, "dorvavio-backup").apply { isDaemon = true }.start()
        }
        return c.second
    }

    /** Runs the bundled backup-report.sh and returns its output; null on any
     *  failure, a timeout or a non-zero exit. */
    private fun look(): String? = runCatching {
        val script = Backup::class.java.getResourceAsStream("/backup-report.sh")
            ?.use { it.readBytes() } ?: return null
        val file = File.createTempFile("dorvavio-backup", ".sh")
        try {
            file.writeBytes(script)
            val p = ProcessBuilder("/bin/bash", file.path).redirectErrorStream(true).start()
            // Closing stdin means a script that reads input sees end-of-file instead of waiting.
            p.outputStream.close()
            val out = p.outputReading()
            if (!p.waitFor(2, TimeUnit.MINUTES)) {
                p.destroyForcibly()
                return null
            }
            if (p.exitValue() != 0) return null
            out.get()
        } finally {
            // The temp script is removed on every path, including a timeout and a non-zero exit.
            file.delete()
        }
    }.getOrNull()

    /** A rough age: minutes below 90 minutes, hours below two days, else days. */
    private fun age(seconds: Long): String = when {
        // Minutes round up: 61 s gives 2 min. Hours round to nearest: 5,400 s gives 2 hours. Days
        // round down.
        seconds < 90 * 60 -> "${(seconds + 59) / 60} min"
        seconds < 2 * DAY -> "${(seconds + 1800) / 3600} hours"
        else -> "${seconds / DAY} days"
    }

    /**
     * n == 1 reads as "every day".
     */
    private fun days(n: Int): String = if (n == 1) "day" else "$n days"

    /** Date and time: when the backup ran, in the given zone. */
    private fun at(epoch: Long, zone: ZoneId): String =
        Instant.ofEpochSecond(epoch).atZone(zone).format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))

    /** The zone the fact's timestamps are in: the report's own offset
     *  (like +0200), else the fallback. */
    fun zoneOf(b: BackupFact, fallback: ZoneId): ZoneId {
        val z = b.zone
        // "+0200" becomes "+02:00". An offset that ZoneOffset rejects falls back.
        return if (z.matches(Regex("[+-]\\d{4}")))
            runCatching { ZoneOffset.of("${z.substring(0, 3)}:${z.substring(3)}") }.getOrNull() ?: fallback
        else fallback
    }

    /**
     * How the backup is doing: overdue when none exists, due when its last
     * run is unknown, else judged by the last run's age against the interval
     * (plus half a day of slack), with a second interval before it is overdue.
     */
    fun state(b: BackupFact, now: Long = System.currentTimeMillis()): String {
        // count is checked before last, so count 0 is always OVERDUE whatever last says.
        if (b.count == 0) return OVERDUE
        if (b.last == 0L) return DUE
        // With every = 1, OK lasts up to 129,600 s (1.5 days) and DUE up to 216,000 s (2.5 days).
        // With every = 3, those limits become 3.5 and 6.5 days.
        val overdue = b.every * DAY + DAY / 2
        // now is in milliseconds, while last is in epoch seconds.
        val age = now / 1000 - b.last
        return when {
            age <= overdue -> OK
            age <= 2 * b.every * DAY + DAY / 2 -> DUE
            else -> OVERDUE
        }
    }

    /** The short line for the card: when the last backup ran and what it was. */
    fun line(b: BackupFact, zone: ZoneId = ZoneId.systemDefault()): String =
        when {
            b.count == 0 -> "none found"
            b.last == 0L -> "set up; last run not known"
            else -> "${at(b.last, zoneOf(b, zone))} · ${b.what}"
        }

    /** The full verdict sentence on the backup. */
    fun verdict(b: BackupFact, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        if (b.count == 0) return "\uD83D\uDD34 No backup found: nothing on this computer is being copied anywhere."
        if (b.last == 0L)
            return "\u26a0\ufe0f A backup is set up (${b.what.ifEmpty { "I can't tell which" }}), but " +
                "I can't tell when it last finished."
        val said = "Last backup ${age(now / 1000 - b.last)} ago (${at(b.last, zoneOf(b, zone))}) \u00b7 ${b.what}"
        return when (state(b, now)) {
            OK -> "\u2705 " + said + " \u00b7 one is due every ${days(b.every)}"
            DUE -> "\u26a0\ufe0f " + said + " \u00b7 due now: you expect one every ${days(b.every)}"
            else -> "\uD83D\uDD34 " + said + " \u00b7 overdue: you expect one every ${days(b.every)}"
        }
    }

    /**
     * The whole backup report as text: the verdict and the report body, with
     * a note when the updater's report is older than [FRESH_MS].
     */
    fun report(
        r: Recipe? = null,
        dir: File = UpdateSignal.defaultDir(),
        now: Long = System.currentTimeMillis(),
        container: Boolean = inContainer(),
        zone: ZoneId = ZoneId.systemDefault(),
        look: () -> String? = { lookCached() },
    ): String {
        // The two messages separate a container waiting on the updater from a local look that
        // returned nothing.
        val (text, old) = raw(dir, now, container, look) ?: return if (container)
            "\u26a0\ufe0f This computer hasn't looked at its backups yet. Its updater looks every half hour " +
                "and after each /update; if this is still here in an hour, the updater on this " +
                "machine isn't running (docs/updater.md)."
        else
            "\u26a0\ufe0f I couldn't look at this computer's backups (the check didn't run)."
        val (b, body) = parse(text, every(r))
        val parts = listOfNotNull(b?.let{ verdict(it, now, zone) }, body.takeIf { it.isNotEmpty() })
        val said = parts.joinToString("\n")
        return when {
            // A local look has age 0, so it never gets the note.
            old <= FRESH_MS -> said
            else -> "$said\n\n(As it stood ${age(old / 1000)} ago: the updater on this machine " +
                "hasn't looked since.)"
        }
    }

    /** The machine's backup fact, disks, drives and memory from one report. */
    data class Host(
        val backup: BackupFact?,
        val disks: List<Disk>,
        val drives: List<Drive>,
        val memory: Memory?,
    )
}
