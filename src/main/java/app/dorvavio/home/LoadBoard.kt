/*
 * Turns a machine's static facts and its latest load reading into a board row of CPU, memory, GPU
 * and disk cells, each with a headline, a context line, an optional bar percentage, a warning
 * level and extra lines. row asks LoadNow for a verdict first, and when there is none the live
 * reading is dropped so every cell falls back to facts alone. summary condenses many rows into one
 * status line, and text renders them as plain text through cellLine.
 */
package app.dorvavio.home

internal object LoadBoard {

    /**
     * The value is in tenths of a gigabyte, so 157 becomes "15.7 GB".
     */
    private fun gb10(v: Long): String = "${v / 10}.${v % 10} GB"
    /**
     * Truncating integer percent, so 45 used of 500 gives 9; disk filters out zero sizes before
     * calling this.
     */
    private fun Disk.pct(): Int = (usedGb * 100 / sizeGb).toInt()

    fun row(
        name: String,
        f: Facts?,
        h: LoadHistory?,
        now: Long = System.currentTimeMillis(),
    ): BoardRow {
        val verdict = LoadNow.verdict(h?.now, now)
        // Without a verdict, the reading and its history are not shown either.
        val load = if (verdict != null) h?.now else null
        return BoardRow(
            name = name,
            verdict = verdict,
            cpu = cpu(f, load),
            memory = memory(f, load),
            gpu = gpu(f, load),
            disk = disk(f),
            busiest = busiest(load),
            history = if (verdict != null) h else null,
        )
    }

    fun cpu(f: Facts?, l: Load?): BoardCell {
        // Live core counts win only when positive; otherwise the count from the facts is used.
        val cores = l?.cores?.takeIf { it > 0 } ?: f?.cores
        // Either part may be missing, leaving only the other or an empty string.
        val of = listOfNotNull(cores?.let { "$it cores" }, f?.cpu).joinToString(" · ")
        if (l == null) return BoardCell("–", of)
        // Two warning levels: from 70% and from 150%.
        val level = when {
            l.cpuPct >= 150 -> 2
            l.cpuPct >= 70 -> 1
            else -> 0
        }
        // Above 100% there is more work than cores, so the load is shown in words.
        val now = if (l.cpuPct <= 100) "${l.cpuPct}%" else l.loadWords
        val over = if (l.cpuPct > 100) listOf("about ${l.cpuPct / 100}× more work than cores") else emptyList()
        return BoardCell(now, of, pct = l.cpuPct.coerceAtMost(100), level = level, more = over)
    }

    fun memory(f: Facts?, l: Load?): BoardCell {
        if (l != null && l.memTotalMb > 0) {
            val free = l.memFreeMb
            // Alert before the machine is out, not on the last
            // megabyte: the floor is 2 GB or 5%, whichever is larger.
            val level = when {
                // With 32768 MB total, 5% is 1638, so the 2048 floor applies; below it the level
                // is 2, and below 4915 (15%) it is 1.
                free < maxOf(2048, l.memTotalMb / 20) -> 2
                free < l.memTotalMb * 15 / 100 -> 1
                else -> 0
            }
            return BoardCell(
                now = "${LoadNow.gb(l.memTotalMb - free)} used",
                of = "of ${LoadNow.gb(l.memTotalMb)} · ${LoadNow.gb(free)} free",
                pct = l.memPct,
                level = level,
                more = if (l.swapUsedMb > 0) listOf("${LoadNow.gb(l.swapUsedMb)} in swap") else emptyList(),
            )
        }
        // Without a usable live reading, a recorded memory snapshot with a nonzero total is the
        // next fallback.
        val m = f?.memory?.takeIf { it.totalGb10 > 0 }
        if (m != null) {
            return BoardCell("–", "${gb10(m.totalGb10)} · ${gb10(m.freeGb10)} free when last looked")
        }
        // Memory the machine reports for itself. This is its nominal
        // size, so it is never shown as free memory.
        return BoardCell("–", f?.ramGb?.let { "$it GB" }.orEmpty())
    }

    fun gpu(f: Facts?, l: Load?): BoardCell {
        // VRAM is rounded to the nearest GB: 12288 MB gives 12, and 8000 MB gives 8.
        val model = f?.gpus?.firstOrNull()?.let { g ->
            g.model + (g.vramMb?.let { " · ${(it + 512) / 1024} GB" } ?: "")
        }
        // Headline is the busiest GPU.
        val g = l?.gpus?.maxByOrNull { it.util ?: -1 }
        // g is null when there is no reading or the reading lists no GPUs.
        if (g == null) {
            // No GPU known, nothing reported yet, or a GPU without a reading.
            return when {
                model == null -> BoardCell("none")
                l == null -> BoardCell("–", model)
                else -> BoardCell("–", model, more = listOf("no reading from Dorvavio here"))
            }
        }
        val mem = g.memUsedMb?.let { u ->
            "${LoadNow.gb(u)}" + (g.memTotalMb?.let { " of ${LoadNow.gb(it)}" } ?: "") + " used"
        }
        val gpu = listOfNotNull(g.tempC?.let { "$it °C" }, g.powerW?.let { "$it W" })
            .joinToString(" · ").ifEmpty { null }
        val more = listOfNotNull(mem, gpu) +
            (if (l.gpus.size > 1) listOf("${l.gpus.size} GPUs, busiest shown") else emptyList())
        return BoardCell(
            now = g.util?.let { "$it%" } ?: "–",
            of = model.orEmpty(),
            pct = g.util,
            level = if ((g.util ?: 0) >= 70) 1 else 0,
            more = more,
        )
    }

    fun disk(f: Facts?): BoardCell {
        val disks = (f?.disks ?: emptyList())
            .filter { it.sizeGb > 0 }   // skip entries without a size
            .sortedByDescending { it.pct() }
        val worst = disks.firstOrNull() ?: return BoardCell("–")
        val pct = worst.pct()
        // For example, 92% gives level 1 and 97% gives level 2.
        val level = when { pct >= 97 -> 2; pct >= 90 -> 1; else -> 0 }
        return BoardCell(
            now = "${worst.freeGb} GB free",
            of = "of ${worst.sizeGb} GB on ${worst.mount}",
            pct = pct, level = level,
            more = disks.drop(1).map { "${it.mount}: ${it.freeGb} of ${it.sizeGb} GB free" },
        )
    }

    fun busiest(l: Load?): String {
        if (l == null) return ""
        // cores10 is in tenths of a core, so 15 shows as "1.5".
        val procs = l.busiest.joinToString(", ") { "${it.name} ${it.cores10 / 10}.${it.cores10 % 10}" }
            .ifEmpty { null }
            ?.let { (if (l.container) "in Dorvavio: " else "") + it + " cores" }
        val models = l.models.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.name }
            ?.let { "loaded: $it" }
        // Either part may be absent, and the result is an empty string when both are.
        return listOfNotNull(procs, models).joinToString(" · ")
    }

    /**
     * The check at a glance: what is tight, tightest first, what has
     * room, and how many machines are not reporting.
     */
    fun summary(rows: List<BoardRow>): String {
        val read = rows.filter { it.verdict != null }
        // The !! cannot fail here, because read holds only rows that have a verdict.
        val room = read.filter { it.verdict!!.level == LoadNow.IDLE }
        val short = read.filter { it.verdict!!.level != LoadNow.IDLE }.sortedByDescending { it.verdict!!.level }
        // With A and B idle and C not idle, the summary becomes "C <word>, then A, B have room".
        val roomText = when {
            room.isEmpty() -> "no machine has room"
            short.isEmpty() -> when (room.size) {
                1 -> "${room[0].name} has room"; 2 -> "Both have room";
                else -> "All ${room.size} have room"
            }
            else -> room.joinToString(", ") { it.name } +
                (if (room.size == 1) " has room" else " have room")
        }
        // Rows without a verdict are counted as not reporting, and the part is omitted when the
        // count is zero.
        val not = (rows.size - read.size).takeIf { it > 0 }?.let { "$it not reporting" }
        return listOfNotNull(
            short.takeIf { it.isNotEmpty() }?.joinToString(", ") { "${it.name} ${it.verdict!!.word.lowercase()}" },
            roomText,
            not,
        ).joinToString(" · ")
    }

    /** Plain text of every row, every cell. */
    fun text(rows: List<BoardRow>): String = rows.joinToString("\n\n") { r ->
        val lines = listOf(
            "${r.name}: ${r.verdict?.let { "${it.word} (${it.why})" } ?: "no reading"}",
            cellLine("CPU", r.cpu),
            cellLine("Memory", r.memory),
            cellLine("GPU", r.gpu),
            cellLine("Disk", r.disk),
            r.busiest.takeIf { it.isNotEmpty() }?.let { "  Busiest: $it" },
        )
        // The Busiest line is dropped when empty, and rows are separated by a blank line.
        lines.filterNotNull().joinToString("\n")
    }

    /**
     * Blank now or of parts are skipped, and each extra item is appended after " · ".
     */
    private fun cellLine(name: String, c: BoardCell): String =
        "  $name: " + listOf(c.now, c.of).filter { it.isNotBlank() }.joinToString(" ") +
            c.more.joinToString("") { " · $it" }
}
