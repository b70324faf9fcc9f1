package app.dorvavio.home

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

// Where this folder's data key lives on this computer.
//
//   · macOS → Keychain, via the `security` tool; the key never touches a file.
//   · Linux → a chmod-600 file under XDG_CONFIG_HOME (default ~/.config)/dorvavio-home/keys, used only when
//             that directory is not inside the data dir.
//   · elsewhere, or if the secret store isn't reachable → no persistent store.
//
// All paths cut off at the seam: a failed read → null; a failed write → false.
sealed interface KeyStore {
    /// The persisted key for this folder, or null when it isn't held. Never throws.
    fun load(): ByteArray?
    /// Hold `key` for this folder; true when it is now verifiably readable back.
    fun save(key: ByteArray): Boolean
    /// Where the key is held, in words (e.g. "the Mac's Keychain").
    val describe: String

    companion object {
        /// The store available on this computer for `dir`, or null when none can be reached.
        /// The dorvavio.keyDir property / DORVAVIO_KEY_DIR, or DORVAVIO_KEY_FILE, override the default locations.
        fun find(dir: File): KeyStore? {
            val id = AtRest.folderId(dir)
            (System.getProperty("dorvavio.keyDir") ?: System.getenv("DORVAVIO_KEY_DIR"))?.let { d ->
                if (d.isNotBlank()) return FileStore(file = File(d, "$id.key"))
            }
            System.getenv("DORVAVIO_KEY_FILE")?.let { f ->
                if (f.isNotBlank()) return FileStore(file = File(f))
            }
            val os = System.getProperty("os.name").orEmpty()
            // Normalizing means two spellings of the same folder find one Keychain item.
            if (os.startsWith("Mac")) return Keychain(account = dir.absoluteFile.normalize().path)
            if (os.startsWith("Linux")) {
                val home = System.getenv("XDG_CONFIG_HOME")?.let(::File) ?: File(System.getProperty("user.home"), ".config")
                val keys = File(home, "dorvavio-home/keys")
                // Only outside the data dir; unreachable or read-only → no store.
                if (!keys.toPath().startsWith(dir.absoluteFile.normalize().toPath()) &&
                    runCatching { keys.mkdirs() || keys.isDirectory }.getOrDefault(false) && keys.canWrite()) {
                    return FileStore(file = File(keys, "$id.key"))
                }
            }
            return null
        }

        /// A hex string (any case, even length) as bytes; throws on anything else. Shared so both stores agree.
        fun unhex(s: String): ByteArray {
            require(s.length % 2 == 0 && s.all { it in "0123456789abcdefABCDEF" })
            // For example, "0aFF" gives two bytes, 0x0a and 0xff (-1 as a signed Byte).
            return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }

    /// macOS Keychain via the `security` tool, keyed by the given account (the folder's normalized absolute
    /// path); -U updates an existing item, -w prints the secret to stdout so it can be read back.
    class Keychain(private val account: String) : KeyStore {
        override val describe get() = "the Mac's Keychain (\"$SERVICE\")"
        override fun load(): ByteArray? =
            run("security", "find-generic-password", "-s", SERVICE, "-a", account, "-w")
                ?.trim()
                ?.let { runCatching { unhex(it) }.getOrNull() }
                ?.takeIf { it.size == 32 }
        override fun save(key: ByteArray): Boolean {
            run("security", "add-generic-password", "-U",
                "-s", SERVICE, "-a", account, "-l", SERVICE,
                "-j", "Dorvavio Home's data key; the recovery words bring it back",
                "-w", key.joinToString("") { "%02x".format(it) })
            // The tool's own result is ignored; success means the key reads back byte for byte.
            return load()?.contentEquals(key) == true
        }
        private fun run(vararg cmd: String): String? = runCatching {
            val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = p.outputReading()
            // The exit value is read only after waitFor returns true, since it throws while the
            // process still runs; a timeout past 20 seconds or a non-zero exit gives null.
            if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) out.get() else null
        }.getOrNull()
        companion object { const val SERVICE = "Dorvavio Home data key" }
    }

    /// A file holding the 64-hex key, owner-only (0600). Atomic write (tmp → 0600 → rename).
    class FileStore(private val file: File) : KeyStore {
        override val describe get() = "the key file ${file.path}"
        override fun load(): ByteArray? {
            return runCatching { unhex(file.readText().trim()) }.getOrNull()?.takeIf { it.size == 32 }
        }
        override fun save(key: ByteArray): Boolean = runCatching {
            file.parentFile?.mkdirs()
            // Clears a temp file left by an earlier failed save, which would otherwise make
            // createFile fail.
            val tmp = File(file.parentFile, ".${file.name}.tmp").apply { delete() }
            // Created with 0600 already set, so the key is never on disk with wider permissions.
            // createFile fails if the file exists, and a filesystem without POSIX permissions
            // throws; both end in false.
            Files.createFile(tmp.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            tmp.writeText(key.joinToString("") { "%02x".format(it) } + "\n")
            // Readers see either the old key or the new one. A filesystem that cannot move
            // atomically throws, giving false.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            load()?.contentEquals(key) == true
        }.getOrDefault(false)
    }
}
