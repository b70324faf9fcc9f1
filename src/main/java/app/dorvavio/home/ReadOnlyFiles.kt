package app.dorvavio.home

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * Read-only access to the folders this computer shares ([HomeConfig.readable], set with
 * `svayad allow FOLDER`): find files by name and text, list a folder newest first, read a
 * file. Nothing outside those folders is ever read: every path is resolved (`..` and
 * symbolic links included) before it is checked. Answers are text, for Chief and its model.
 */
class ReadOnlyFiles(private val config: HomeConfig) {

    /** [f]'s path with the home folder shown as ~. */
    fun tilde(f: File): String {
        // user.home is read on every call, not cached.
        val home = System.getProperty("user.home")
        val p = f.path
        // The "$home/" test keeps /home/al from matching /home/alice; /home/al/notes shows as
        // ~/notes.
        return if (p == home || p.startsWith("$home/")) "~" + p.removePrefix(home) else p
    }

    /** The best matches for [query]'s words, one path a line: a word in the name counts 3, in the text 1. */
    fun find(query: String): String {
        // Words under two characters are dropped, so "a b" leaves none and the answer asks again.
        val words = query.lowercase().split(Regex("\\s+")).filter { it.length >= 2 }
        if (words.isEmpty()) return "Say what to look for."
        // ifEmpty returns from find itself when no shared folder resolves.
        val roots = roots().ifEmpty { return NONE }
        val hits = walk(roots, words)
        if (hits.isEmpty()) return "Nothing in the shared folders matches \"$query\"."
        // At most 30 paths are shown; 45 hits show 30 plus "… 15 more".
        return hits.take(FOUND).joinToString("\n") { tilde(it.first) } +
            if (hits.size > FOUND) "\n… ${hits.size - FOUND} more" else ""
    }

    /** A folder's files, newest first; with no path, the shared folders themselves. */
    fun list(path: String): String {
        val roots = roots().ifEmpty { return NONE }
        if (path.isBlank()) return "Shared folders:\n" + roots.joinToString("\n") { "  " + tilde(it) + "/" }
        // resolve gives null only when no candidate lies inside a shared folder.
        val dir = resolve(path, roots) ?: return outside(path, roots)
        if (!dir.isDirectory) return "${tilde(dir)} isn't a folder."
        // listFiles gives null for an unreadable folder, which is then reported as empty.
        val kids = dir.listFiles().orEmpty().filterNot { it.name.startsWith(".") }
            .sortedWith(ListedFileComparator())
        if (kids.isEmpty()) return "${tilde(dir)} is empty."
        return tilde(dir) + "\n" + kids.take(LISTED).joinToString("\n") { f ->
            "  " + f.name + if (f.isDirectory) "/" else "  ${size(f.length())} · ${DAY.format(Instant.ofEpochMilli(f.lastModified()))}"
        } + if (kids.size > LISTED) "\n  … ${kids.size - LISTED} more" else ""
    }

    /** A file's text (plain text, PDF or Word), cut at [READ_MAX] characters. */
    fun read(path: String): String {
        val roots = roots().ifEmpty { return NONE }
        val f = resolve(path, roots) ?: return outside(path, roots)
        if (!f.isFile) return if (f.isDirectory) "${tilde(f)} is a folder; list it instead." else "${tilde(f)} isn't there."
        val text = text(f) ?: return "${tilde(f)} isn't a text file, PDF or Word file I can read."
        // A 25,000-character text gives its first 20,000 plus "(5000 more characters)".
        return text.take(READ_MAX) + if (text.length > READ_MAX) "\n… (${text.length - READ_MAX} more characters)" else ""
    }

    /** The shared folders, resolved. */
    private fun roots(): List<File> = config.readable.mapNotNull { runCatching { it.canonicalFile }.getOrNull() }

    /**
     * Path.startsWith compares whole name elements, so /data/bc is not inside /data/b. Both sides
     * are canonical first.
     */
    private fun inside(f: File, roots: List<File>): Boolean = roots.any { f.toPath().startsWith(it.toPath()) }

    /** [path] resolved inside a shared folder, or null when it is outside them all. `~` is the
     *  home folder; a relative path is looked up in each shared folder, the first that has it wins. */
    private fun resolve(path: String, roots: List<File>): File? {
        // Only a leading ~ that stands alone or is followed by / is expanded; ~name stays as
        // written.
        val p = path.trim().replaceFirst(Regex("^~(?=/|$)"), System.getProperty("user.home"))
        // An absolute path is checked as it is; a relative one is tried under each root in order.
        val tried = (if (File(p).isAbsolute) listOf(File(p)) else roots.map { File(it, p) })
            .mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
            .filter { inside(it, roots) }
        // An existing candidate wins. Otherwise the first candidate inside is returned, so the
        // caller reports that it isn't there.
        return tried.firstOrNull { it.exists() } ?: tried.firstOrNull()
    }

    private fun outside(path: String, roots: List<File>) =
        "$path is outside the shared folders (${roots.joinToString { tilde(it) }}), so I can't read it."

    /** Files under [roots] whose name or text holds any of [words], best first; hidden files are skipped. */
    private fun walk(roots: List<File>, words: List<String>): List<Pair<File, Int>> {
        val scored = ArrayList<Pair<File, Int>>()
        var seen = 0
        // seen is shared by all roots, so after 20,000 files later roots are not walked at all.
        for (root in roots) root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && !it.name.startsWith(".") }
            .takeWhile { seen++ < WALK_MAX }
            .filter { runCatching { inside(it.canonicalFile, roots) }.getOrDefault(false) }
            .forEach { f ->
                val name = f.name.lowercase()
                // Search reads with plain, not text, so PDF and Word contents are not extracted
                // for scoring.
                val text = plain(f)?.lowercase()
                // Searching "tax notes" on tax-notes.txt whose text holds only "tax" scores (3+1)
                // + 3 = 7.
                val score = words.sumOf { w -> (if (w in name) 3 else 0) + (if (text != null && w in text) 1 else 0) }
                if (score > 0) scored += f to score
            }
        // The sort is stable, so equal scores keep walk order.
        return scored.sortedWith(ScoreComparator())
    }

    /** A file's text: a PDF through pdftotext, a Word file from its document XML, else plain text. */
    private fun text(f: File): String? = when (f.extension.lowercase()) {
        "pdf" -> pdf(f)
        "docx" -> docx(f)
        else -> plain(f)
    }

    /** The first [TEXT_MAX] bytes as UTF-8 text; null for a binary file (one with a NUL byte). */
    private fun plain(f: File): String? = runCatching {
        val b = f.inputStream().use { it.readNBytes(TEXT_MAX) }
        // One NUL byte in the first 1 MiB marks the file binary. A character cut at the limit
        // decodes as U+FFFD.
        if (b.any { it == 0.toByte() }) null else String(b, Charsets.UTF_8)
    }.getOrNull()

    private fun pdf(f: File): String? = runCatching {
        // stderr is merged into the output and read with it; "-" sends the text to stdout.
        val p = ProcessBuilder("pdftotext", "-q", f.path, "-").redirectErrorStream(true).start()
        // stdin is closed at once, since nothing is written to it.
        p.outputStream.close()
        val out = p.outputReading()
        // After 30 seconds the process is killed and null returned. A nonzero exit or blank output
        // is also null.
        if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else out.get().takeIf { p.exitValue() == 0 && it.isNotBlank() }
    }.getOrNull()

    /** A .docx file's paragraphs, one a line. */
    private fun docx(f: File): String? = runCatching {
        // Only word/document.xml is read, and a missing entry gives null. &amp; is replaced last,
        // so "&amp;lt;" ends as "&lt;", not "<".
        ZipFile(f).use { z ->
            z.getEntry("word/document.xml")?.let { e -> z.getInputStream(e).reader().readText() }
        }?.replace(Regex("</w:p>"), "\n")?.replace(Regex("<[^>]+>"), "")
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
            ?.replace("&amp;", "&")?.trim()
    }.getOrNull()

    /**
     * Integer division: 1536 gives "1 KB" and 5,000,000 gives "4 MB".
     */
    private fun size(n: Long): String = when {
        n < 1024 -> "$n B"
        n < 1024 * 1024 -> "${n / 1024} KB"
        else -> "${n / (1024 * 1024)} MB"
    }

    companion object {
        const val NONE = "No folders are shared on this computer. To share one: svayad allow FOLDER"

        /** How many found files and listed entries are shown. */
        private const val FOUND = 30
        private const val LISTED = 100

        /** A search looks at this many files at most, and at the first [TEXT_MAX] bytes of each. */
        private const val WALK_MAX = 20_000
        /**
         * 1 shl 20 = 1,048,576 bytes.
         */
        private const val TEXT_MAX = 1 shl 20

        /** A read answers with at most this many characters. */
        private const val READ_MAX = 20_000

        /**
         * The formatter carries the system zone so an Instant can be formatted at all.
         */
        private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm").withZone(ZoneId.systemDefault())
    }
}
