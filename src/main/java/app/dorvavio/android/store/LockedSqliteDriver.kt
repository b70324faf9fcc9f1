package app.dorvavio.android.store

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.sql.Connection
import org.sqlite.SQLiteConfig
import org.sqlite.mc.SQLiteMCSqlCipherConfig

/**
 * The database's driver: SQLite through sqlite-jdbc. With a [key] (hex, as `AtRest.dbKey()` gives
 * it) the whole file, header included, is encrypted SQLCipher-style (v4, the key used raw); a
 * null key opens the file plain.
 */
class LockedSqliteDriver(private val key: String?) : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection = LockedConnection(connect(fileName, key))

    companion object {
        // an interrupted lock leaves these beside the file: the copy being locked, then the locked copy
        private const val LOCKING = "-locking"
        private const val LOCKED = "-locked"

        /**
         * A JDBC connection to [path], through [key] when there is one. A wrong key fails at the
         * first read ("file is not a database"), which sqlite-jdbc's cipher setup already makes.
         */
        fun connect(path: String, key: String?): Connection {
            val config = if (key == null) SQLiteConfig() else SQLiteMCSqlCipherConfig.getV4Defaults().withKey("x'$key'").build()
            return config.createConnection("jdbc:sqlite:$path")
        }

        /**
         * Locks the plain SQLite [file] with [key], in place: a copy is locked beside it and then
         * takes its name, so an interruption leaves the file whole, plain (see [recover]).
         */
        fun lock(file: File, key: String) {
            val locking = File(file.path + LOCKING)
            val locked = File(file.path + LOCKED)
            // out of WAL mode, so the file holds everything by itself
            connect(file.path, null).use { c -> c.createStatement().use { it.execute("PRAGMA journal_mode = DELETE") } }
            Files.copy(file.toPath(), locking.toPath(), REPLACE_EXISTING)
            connect(locking.path, null).use { c ->
                c.createStatement().use {
                    it.execute("PRAGMA cipher = 'sqlcipher'")
                    it.execute("PRAGMA legacy = 4")
                    it.execute("PRAGMA rekey = \"x'$key'\"")
                }
            }
            Files.move(locking.toPath(), locked.toPath(), ATOMIC_MOVE)
            Files.move(locked.toPath(), file.toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
        }

        /**
         * Finishes or discards what an interrupted [lock] left beside [file]: a finished locked
         * copy takes the file's place if the file is gone; otherwise the leftovers are deleted,
         * the file being still whole (and plain, so it is locked again).
         */
        fun recover(file: File) {
            val locked = File(file.path + LOCKED)
            if (locked.isFile && !file.exists()) Files.move(locked.toPath(), file.toPath(), ATOMIC_MOVE)
            listOf(LOCKED, LOCKING, "$LOCKING-journal").forEach { File(file.path + it).delete() }
        }
    }
}
