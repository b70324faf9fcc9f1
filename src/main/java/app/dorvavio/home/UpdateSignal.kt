package app.dorvavio.home

import java.io.File
import java.util.Properties

/**
 * The file bridge to the host's updater (docs/updater.md), through one folder, [dir]:
 *
 *  - `request`: written here: the wanted update as [Update.Want.line]; the updater takes it.
 *  - `busy`: written here: how many handoff runs are going, so the updater waits for them.
 *  - `report`: written by the updater: its [Update.Report] as `key=value` lines.
 *  - `alive`: touched by the updater while it runs; older than [Update.ALIVE_MS] means stopped.
 *  - `backup`: the updater's backup report ([Backup.FILE]).
 *
 * The updater makes the folder when it is installed; without it there is no updater here.
 */
class UpdateSignal(val dir: File = defaultDir()) {

    /** Whether the updater has been seen running lately. */
    private fun alive(now: Long): Boolean =
        File(dir, "alive").let { it.isFile && now - it.lastModified() < Update.ALIVE_MS }

    /** The updater's latest report, and whether it is running; an empty report when it wrote none. */
    fun report(now: Long = System.currentTimeMillis()): Update.Report {
        if (!dir.isDirectory) return Update.Report(state = Update.NO_UPDATER, at = now)
        val f = File(dir, "report")
        val read = if (f.isFile) Properties().apply { f.reader().use { load(it) } } else Properties()
        return Update.Report.from(read.stringPropertyNames().associateWith { read.getProperty(it) })
            .copy(updater = alive(now))
    }

    /** Hands [want] to the updater. Without an updater installed, nothing is written and the answer says so. */
    fun request(want: Update.Want, now: Long = System.currentTimeMillis()): Update.Report {
        if (!dir.isDirectory) return Update.Report(want.id, want.ref, Update.NO_UPDATER, at = now)
        write("request", want.line() + "\n")
        return Update.Report(want.id, want.ref, Update.REQUESTED, at = now, updater = alive(now))
    }

    /** Tells the updater how many handoff runs are going; nothing when no updater is installed. */
    fun busy(runs: Int) {
        if (dir.isDirectory) write("busy", "$runs\n")
    }

    /** Writes a whole file at once, so the updater never reads half of it. */
    private fun write(name: String, text: String) {
        val tmp = File(dir, ".$name.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(File(dir, name))) { File(dir, name).writeText(text); tmp.delete() }
    }

    companion object {
        /** DORVAVIO_UPDATE_DIR, else ~/.dorvavio-home/update. */
        fun defaultDir(): File =
            System.getenv("DORVAVIO_UPDATE_DIR")?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(System.getProperty("user.home"), ".dorvavio-home/update")
    }
}
