// Stands in for androidx.room's entity adapters (Google Maven, not reachable here): insert, update/delete
// and upsert of one entity through the generated query and binder.
package androidx.room

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement

abstract class EntityInsertAdapter<T> {
    protected abstract fun createQuery(): String

    protected abstract fun bind(statement: SQLiteStatement, entity: T)

    /** Inserts [entity]; nothing for null. */
    fun insert(connection: SQLiteConnection, entity: T?) {
        if (entity == null) return
        connection.prepare(createQuery()).use {
            bind(it, entity)
            it.step()
        }
    }

    /** Inserts [entity] and gives its row id, or -1 when nothing was inserted (an ignored conflict). */
    fun insertAndReturnId(connection: SQLiteConnection, entity: T?): Long {
        if (entity == null) return -1L
        insert(connection, entity)
        if (getTotalChangedRows(connection) == 0) return -1L
        return connection.prepare("SELECT last_insert_rowid()").use { it.step(); it.getLong(0) }
    }
}

abstract class EntityDeleteOrUpdateAdapter<T> {
    protected abstract fun createQuery(): String

    protected abstract fun bind(statement: SQLiteStatement, entity: T)

    /** Updates or deletes [entity]'s row; gives the rows changed. */
    fun handle(connection: SQLiteConnection, entity: T?): Int {
        if (entity == null) return 0
        connection.prepare(createQuery()).use {
            bind(it, entity)
            it.step()
        }
        return getTotalChangedRows(connection)
    }
}

/** Inserts, and updates instead when the row's key is taken. */
class EntityUpsertAdapter<T>(
    private val insertionAdapter: EntityInsertAdapter<T>,
    private val updateAdapter: EntityDeleteOrUpdateAdapter<T>,
) {
    fun upsert(connection: SQLiteConnection, entity: T?) {
        try {
            insertionAdapter.insert(connection, entity)
        } catch (e: SQLiteException) {
            val message = e.message.orEmpty()
            // a UNIQUE or PRIMARY KEY conflict (extended codes 2067, 1555); anything else is a real failure
            if (!message.contains("unique", ignoreCase = true) && "2067" !in message && "1555" !in message) throw e
            updateAdapter.handle(connection, entity)
        }
    }
}
