package app.dorvavio.home

import app.dorvavio.android.store.LockedSqliteDriver
import app.dorvavio.protocol.RecoveryWords
import app.dorvavio.protocol.Sealing
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * At-rest encryption for dorvavio-home's files: one key for the whole folder,
 * kept in a [KeyStore] and written down as recovery words.
 *
 * commands.jsonl seals LINE BY LINE with the marker [LINE], and plain lines
 * pass through untouched; the other managed files (identity, profile, memory,
 * HTML pages, cartoons) seal whole behind [MAGIC].
 */
class AtRest private constructor(
    val dir: File,
    private val store: KeyStore?,
) {
    @Volatile
    private var master: ByteArray? = store?.load()

    /** Whether the folder is encrypted and the key is in hand. */
    val mode: Mode
        get() = when {
            master != null -> Mode.On
            // the switch is on (a store exists) but the key hasn't made it onto
            // THIS computer yet: restore would finish it, so say so instead of
            // quietly shrugging. Off is reserved for "there isn't one at all".
            store != null && holdsLockedData(dir) -> Mode.Locked
            else -> Mode.Off
        }

    /** Where the key is kept, in words. */
    val where: String
        get() = store?.describe
            ?: "nowhere: no key store on this computer, so the data folder is not encrypted"

    /**
     * Make the key if there is a store and no key yet, and report the mode.
     *
     * Minting is withheld while there is anything sealed on disk that this
     * computer couldn't open: a key minted over that data would lock it away
     * for good.
     */
    fun ensureKey(): Mode {
        if (master == null && store != null && !holdsLockedData(dir)) {
            val k = Sealing.randomBytes(32)
            if (store.save(k)) master = k
        }
        return mode
    }

    /** The words, or null when there is no key. */
    fun words(): List<String>? = master?.let(RecoveryWords::encode)

    /**
     * Take a key from its recovery words. A different key already held is only
     * replaced when [replace] is set, and only when the words open the data here.
     */
    fun restore(text: String, replace: Boolean = false): Restore {
        val k = RecoveryWords.decode(text) ?: return Restore.BadWords
        val store = this.store ?: return Restore.NoStore
        // the key we already hold wins unless a replacement is asked for
        master?.let {
            if (it.contentEquals(k)) return Restore.Done
            if (!replace) return Restore.AlreadySet
        }
        // a key only fits a house it opens: data sealed under a different key
        // means these words are not the ones this folder was built with
        if (!opensData(k)) return Restore.WrongKey
        return if (store.save(k)) {
            master = k
            Restore.Done
        } else {
            Restore.NoStore
        }
    }

    /** The key for the SQLite database: derived from the master by HKDF, as hex. */
    fun dbKey(): String? =
        master?.let { hex(Sealing.hkdf(it, ByteArray(0), "dorvavio-home/v1/db".toByteArray())) }

    private fun fileKey(k: ByteArray): ByteArray =
        Sealing.hkdf(k, ByteArray(0), "dorvavio-home/v1/files".toByteArray())

    /** A file opened if sealed, passed through if not; [Locked] when sealed without a key. */
    fun read(f: File): ByteArray {
        val raw = f.readBytes()
        if (!isSealed(raw)) return raw
        val k = master ?: throw Locked(f)
        val armor = String(raw, MAGIC.size, raw.size - MAGIC.size, Charsets.US_ASCII)
        return Sealing.open(armor, fileKey(k), AAD)
    }

    fun readText(f: File): String = String(read(f), Charsets.UTF_8)

    /** Write a file, sealed if there is a key. */
    fun write(f: File, bytes: ByteArray) = writeRaw(f, seal(bytes))

    // write whole bytes, atomically, owner-only at birth (temp → move)
    fun writeRaw(f: File, bytes: ByteArray) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, ".${f.name}.tmp")
        tmp.delete()
        // create the file owner-only before any bytes land in it (POSIX only;
        // elsewhere the creation fails quietly and the write goes on)
        runCatching { Files.createFile(tmp.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) }
        tmp.writeBytes(bytes)
        Files.move(
            tmp.toPath(), f.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    fun writeText(f: File, text: String) = write(f, text.toByteArray(Charsets.UTF_8))

    private fun seal(bytes: ByteArray): ByteArray {
        val k = master ?: return bytes
        return MAGIC + Sealing.seal(bytes, fileKey(k), AAD).toByteArray(Charsets.US_ASCII)
    }

    /** One ledger line in its at-rest form (unchanged when there is no key). */
    fun sealLine(line: String): String {
        val k = master ?: return line
        return LINE + Sealing.seal(line.toByteArray(Charsets.UTF_8), fileKey(k), AAD)
    }

    /**
     * One ledger line brought back to text: plain lines pass through, null for
     * a sealed line when there is no key or it doesn't open.
     */
    fun openLine(line: String): String? {
        if (!line.startsWith(LINE)) return line
        val k = master ?: return null
        return runCatching {
            String(Sealing.open(line.removePrefix(LINE), fileKey(k), AAD), Charsets.UTF_8)
        }.getOrNull()
    }

    /** Seal the managed files in place, one at a time: a failure is noted and
        the walk goes on. Reports how many were sealed. */
    fun sealFolder(note: (String) -> Unit = {}): Int {
        if (master == null) return 0
        var sealed = 0
        for (f in sealable(dir)) {
            runCatching {
                val raw = f.readBytes()
                if (!isSealed(raw)) {
                    if (f.name == COMMANDS) {
                        // a ledger whose lines are all blank or already sealed
                        // has nothing left to do
                        val text = String(raw, Charsets.UTF_8)
                        if (text.lines().all { it.isBlank() || it.startsWith(LINE) }) {
                            return@runCatching
                        }
                        // lines already carrying the marker stay as they are,
                        // the rest are sealed one by one
                        val sealedLines = text.lines().filter { it.isNotBlank() }
                            .joinToString("\n", postfix = "\n") {
                                if (it.startsWith(LINE)) it else sealLine(it)
                            }
                        writeRaw(f, sealedLines.toByteArray(Charsets.UTF_8))
                    } else {
                        write(f, raw)
                    }
                    sealed++
                }
            }.onFailure { note("at rest: couldn't lock ${f.name}: ${it.message}") }
        }
        return sealed
    }

    /** Whether [k] opens the data here: the first whole-sealed file, or else an
        encrypted database; with neither there is nothing to refuse. */
    private fun opensData(k: ByteArray): Boolean {
        val probe = sealable(dir).firstOrNull { f ->
            runCatching { isSealed(f.readBytes()) && f.name != COMMANDS }.getOrDefault(false)
        }
        if (probe == null) {
            val db = File(dir, "dorvavio.db")
            if (db.isFile && db.length() != 0L && !isPlainSqlite(db)) {
                val key = hex(Sealing.hkdf(k, ByteArray(0), "dorvavio-home/v1/db".toByteArray()))
                return runCatching {
                    LockedSqliteDriver.connect(db.path, key).use { c ->
                        c.createStatement().use { st ->
                            st.executeQuery("SELECT count(*) FROM sqlite_master").use { it.next() }
                        }
                    }
                }.getOrDefault(false)
            }
            return true
        }
        val raw = probe.readBytes()
        return runCatching {
            Sealing.open(String(raw, MAGIC.size, raw.size - MAGIC.size, Charsets.US_ASCII), fileKey(k), AAD)
            true
        }.getOrDefault(false)
    }

    enum class Mode { On, Off, Locked }

    enum class Restore { Done, BadWords, WrongKey, AlreadySet, NoStore }

    class Locked(f: File) : IllegalStateException(
        "${f.name} is locked and this computer doesn't have its key: " +
            "give the recovery words (svayad key restore)",
    )

    companion object {
        // the thing at the top of a sealed file
        private val MAGIC = "DORVAVIO-AT-REST-1\n".toByteArray(Charsets.US_ASCII)

        // the marker at the start of a sealed ledger line
        private const val LINE = "\ud83d\udd121:"

        // bound into every seal made here
        private val AAD = "dorvavio-home/v1/at-rest".toByteArray()

        // a ledger seals line by line, everything else whole-file
        private const val COMMANDS = "commands.jsonl"

        const val DORVAVIO_KEY_FILE = "DORVAVIO_KEY_FILE"

        // one instance per folder in this process, keyed by its normalized path
        private val open = ConcurrentHashMap<String, AtRest>()

        /** The at-rest store of one folder in this process. */
        fun of(dir: File): AtRest {
            val key = dir.absoluteFile.normalize().path
            return open.computeIfAbsent(key) { AtRest(dir, KeyStore.find(dir)) }
        }

        /** Tests: pin an explicit key file (null: unencrypted home). */
        fun forTest(dir: File, keyFile: File?): AtRest {
            val rest = AtRest(dir, keyFile?.let { KeyStore.FileStore(it) })
            open[dir.absoluteFile.normalize().path] = rest
            return rest
        }

        fun isSealed(raw: ByteArray): Boolean =
            raw.size >= MAGIC.size && raw.copyOf(MAGIC.size).contentEquals(MAGIC)

        /** Every file the house manages: what the seal covers in place. */
        fun sealable(dir: File): List<File> {
            val fixed = listOf(
                "identity.seed", "identity.kx", "profile.properties",
                "memory.json", COMMANDS,
            ).map { File(dir, it) }.filter { it.isFile }
            val pages = File(dir, "pages").listFiles { f -> f.isFile && f.name.endsWith(".html") }
                ?.toList().orEmpty()
            val cartoons = File(dir, "cartoons").walkTopDown()
                .filter { it.isFile && !it.name.startsWith(".") }.toList()
            return fixed + pages + cartoons
        }

        /** Does any managed file start with the at-rest seal, or is the database
            here encrypted? Then minting a fresh key would lock it away. */
        fun holdsLockedData(dir: File): Boolean {
            if (sealable(dir).any { f ->
                    runCatching { f.inputStream().use { isSealed(it.readNBytes(MAGIC.size)) } }
                        .getOrDefault(false)
                }
            ) return true
            // a non-empty database that isn't plain SQLite is encrypted
            val db = File(dir, "dorvavio.db")
            return db.isFile && db.length() > 0 && !isPlainSqlite(db)
        }

        /** An unencrypted SQLite file: the format's first sixteen bytes are the
            header string. */
        fun isPlainSqlite(db: File): Boolean =
            runCatching {
                db.inputStream().use { it.readNBytes(16) }
                    .contentEquals("SQLite format 3\u0000".toByteArray(Charsets.US_ASCII))
            }.getOrDefault(false)

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** A short id for a folder: the first 16 hex digits of the SHA-256 of
            its normalized absolute path. */
        internal fun folderId(dir: File): String =
            MessageDigest.getInstance("SHA-256")
                .digest(dir.absoluteFile.normalize().path.toByteArray(Charsets.UTF_8))
                .let(::hex)
                .take(16)
    }
}
