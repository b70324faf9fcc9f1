// Stands in for androidx.room's runtime (RoomDatabase, Room, RoomOpenDelegate, InvalidationTracker; Google
// Maven, not reachable here): runs the checked-in generated code over the SQLiteDriver it is given, on one
// connection, opened on first use: tables made on a fresh file, migrations by user_version, the schema and
// identity checked.
package androidx.room

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.execSQL
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

abstract class RoomDatabase {
    private lateinit var driver: SQLiteDriver
    private lateinit var name: String
    private lateinit var queryContext: CoroutineContext
    private lateinit var migrations: List<Migration>
    private lateinit var openDelegate: RoomOpenDelegate
    private val lock = Any()
    private var connection: SQLiteConnection? = null
    private var closed = false

    /** Counts the write transactions done, so flows know when to read again. */
    internal val writes = MutableStateFlow(0L)

    protected abstract fun createOpenDelegate(): RoomOpenDelegate

    protected abstract fun createInvalidationTracker(): InvalidationTracker

    protected open fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = emptyMap()

    open fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    open fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = emptyList()

    abstract fun clearAllTables()

    /** Closes the connection; any later use throws. */
    open fun close() {
        synchronized(lock) {
            closed = true
            connection?.close()
            connection = null
        }
    }

    /** Changes are not tracked table by table: every write wakes every flow. */
    protected fun internalInitInvalidationTracker(connection: SQLiteConnection) {}

    private fun init(driver: SQLiteDriver, name: String, queryContext: CoroutineContext, migrations: List<Migration>) {
        this.driver = driver
        this.name = name
        this.queryContext = queryContext
        this.migrations = migrations + createAutoMigrations(emptyMap())
        openDelegate = createOpenDelegate()
        createInvalidationTracker()
    }

    /** Runs [block] on the connection, one caller at a time, in a transaction when [inTransaction]. */
    internal suspend fun <R> perform(isReadOnly: Boolean, inTransaction: Boolean, block: (SQLiteConnection) -> R): R {
        val result = withContext(queryContext) {
            synchronized(lock) {
                val c = connection()
                if (inTransaction) transaction(c) { block(c) } else block(c)
            }
        }
        if (!isReadOnly) writes.update { it + 1 }
        return result
    }

    private fun connection(): SQLiteConnection {
        check(!closed) { "Cannot perform this operation because the database is closed: $name" }
        connection?.let { return it }
        val c = driver.open(name)
        try {
            open(c)
        } catch (e: Throwable) {
            runCatching { c.close() }
            throw e
        }
        connection = c
        return c
    }

    /** Brings the file to the delegate's version (made fresh, or migrated), checks it, and opens it. */
    private fun open(c: SQLiteConnection) {
        c.execSQL("PRAGMA journal_mode = WAL")
        c.execSQL("PRAGMA synchronous = NORMAL")
        c.execSQL("PRAGMA busy_timeout = 3000")
        val delegate = openDelegate
        val version = c.queryLong("PRAGMA user_version").toInt()
        if (version != delegate.version) {
            transaction(c) {
                if (version == 0) {
                    val empty = c.queryLong("SELECT count(*) FROM sqlite_master WHERE name != 'android_metadata'") == 0L
                    delegate.createAllTables(c)
                    if (!empty) validate(c, "Pre-packaged database has an invalid schema: ")
                    delegate.onCreate(c)
                } else {
                    val path = migrationPath(version, delegate.version) ?: throw IllegalStateException(
                        "A migration from $version to ${delegate.version} was required but not found: $name",
                    )
                    delegate.onPreMigrate(c)
                    path.forEach { it.migrate(c) }
                    validate(c, "Migration didn't properly handle: ")
                    delegate.onPostMigrate(c)
                    writeIdentity(c)
                }
                c.execSQL("PRAGMA user_version = ${delegate.version}")
            }
        }
        checkIdentity(c)
        delegate.onOpen(c)
    }

    /** The migrations leading from [from] to [to], each taking the longest step it can; null if none. */
    private fun migrationPath(from: Int, to: Int): List<Migration>? {
        val path = mutableListOf<Migration>()
        var at = from
        while (at < to) {
            val next = migrations.filter { it.startVersion == at && it.endVersion in at + 1..to }
                .maxByOrNull { it.endVersion } ?: return null
            path += next
            at = next.endVersion
        }
        return path.takeIf { at == to }
    }

    private fun validate(c: SQLiteConnection, what: String) {
        val result = openDelegate.onValidateSchema(c)
        check(result.isValid) { what + result.expectedFoundMsg }
    }

    private fun writeIdentity(c: SQLiteConnection) {
        c.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        c.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)").use {
            it.bindText(1, openDelegate.identityHash)
            it.step()
        }
    }

    /** The file's recorded identity must be this schema's; a file without one is validated and given it. */
    private fun checkIdentity(c: SQLiteConnection) {
        val hasMaster = c.queryLong(
            "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = 'room_master_table'",
        ) != 0L
        if (!hasMaster) {
            validate(c, "Pre-packaged database has an invalid schema: ")
            writeIdentity(c)
            return
        }
        val found = c.prepare("SELECT identity_hash FROM room_master_table WHERE id = 42 LIMIT 1").use {
            if (it.step() && !it.isNull(0)) it.getText(0) else null
        }
        check(found == openDelegate.identityHash || found == openDelegate.legacyIdentityHash) {
            "Room cannot verify the data integrity. Looks like you've changed schema but forgot to update " +
                "the version number. Expected identity hash: ${openDelegate.identityHash}, found: $found"
        }
    }

    private fun <R> transaction(c: SQLiteConnection, block: () -> R): R {
        c.execSQL("BEGIN IMMEDIATE TRANSACTION")
        val result = try {
            block()
        } catch (e: Throwable) {
            runCatching { c.execSQL("ROLLBACK TRANSACTION") }
            throw e
        }
        c.execSQL("END TRANSACTION")
        return result
    }

    private fun SQLiteConnection.queryLong(sql: String): Long = prepare(sql).use { if (it.step()) it.getLong(0) else 0L }

    /** Makes the database: the generated `<name>_Impl` beside [klass], over the driver set here. */
    class Builder<T : RoomDatabase>(private val klass: KClass<T>, private val name: String) {
        private var driver: SQLiteDriver? = null
        private var queryContext: CoroutineContext = Dispatchers.IO
        private val migrations = mutableListOf<Migration>()

        fun setDriver(driver: SQLiteDriver): Builder<T> = apply { this.driver = driver }

        fun setQueryCoroutineContext(context: CoroutineContext): Builder<T> = apply { queryContext = context }

        fun addMigrations(vararg migrations: Migration): Builder<T> = apply { this.migrations += migrations }

        fun build(): T {
            val driver = checkNotNull(driver) { "Cannot create a RoomDatabase without a SQLiteDriver: call setDriver()" }
            val java = klass.java
            val pkg = java.`package`?.name.orEmpty()
            val local = java.canonicalName.removePrefix("$pkg.").replace('.', '_')
            val impl = (if (pkg.isEmpty()) "" else "$pkg.") + local + "_Impl"
            @Suppress("UNCHECKED_CAST")
            val db = Class.forName(impl, true, java.classLoader).getDeclaredConstructor().newInstance() as T
            db.init(driver, name, queryContext, migrations.toList())
            return db
        }
    }
}

object Room {
    /** A builder for the database [T] kept in the file [name]. */
    inline fun <reified T : RoomDatabase> databaseBuilder(name: String): RoomDatabase.Builder<T> =
        RoomDatabase.Builder(T::class, name)
}

/** What the generated code knows of its schema: how to make it, check it and open it. */
abstract class RoomOpenDelegate(val version: Int, val identityHash: String, val legacyIdentityHash: String) {
    abstract fun createAllTables(connection: SQLiteConnection)
    abstract fun dropAllTables(connection: SQLiteConnection)
    abstract fun onCreate(connection: SQLiteConnection)
    abstract fun onOpen(connection: SQLiteConnection)
    abstract fun onPreMigrate(connection: SQLiteConnection)
    abstract fun onPostMigrate(connection: SQLiteConnection)
    abstract fun onValidateSchema(connection: SQLiteConnection): ValidationResult

    class ValidationResult(@JvmField val isValid: Boolean, @JvmField val expectedFoundMsg: String?)
}

/** The tables the database watches; every write wakes every flow, so nothing more is kept. */
class InvalidationTracker(
    database: RoomDatabase,
    shadowTablesMap: Map<String, String>,
    viewTables: Map<String, Set<String>>,
    vararg tableNames: String,
)
