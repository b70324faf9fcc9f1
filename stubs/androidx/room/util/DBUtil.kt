// Stands in for androidx.room.util's DBUtil and statement helpers (Google Maven, not reachable here):
// performSuspending runs a DAO body on the database's connection; the rest read statements and connections.
package androidx.room.util

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

object DBUtil {
    /** Drops the triggers Room keeps FTS tables in step with (named `room_fts_content_sync_…`). */
    fun dropFtsSyncTriggers(connection: SQLiteConnection) {
        val triggers = connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'").use {
            buildList { while (it.step()) add(it.getText(0)) }
        }
        triggers.filter { it.startsWith("room_fts_content_sync_") }
            .forEach { connection.execSQL("DROP TRIGGER IF EXISTS $it") }
    }
}

/** Runs [block] on [db]'s connection, in the database's query context, in a transaction when [inTransaction]. */
suspend fun <R> performSuspending(
    db: RoomDatabase,
    isReadOnly: Boolean,
    inTransaction: Boolean,
    block: (SQLiteConnection) -> R,
): R = db.perform(isReadOnly, inTransaction, block)

/** The 0-based index of the result column [name]; throws [IllegalArgumentException] when there is none. */
fun getColumnIndexOrThrow(stmt: SQLiteStatement, name: String): Int {
    val names = (0 until stmt.getColumnCount()).map { stmt.getColumnName(it) }
    val index = names.indexOf(name).takeIf { it >= 0 } ?: names.indexOf("`$name`")
    require(index >= 0) { "Column '$name' does not exist. Available columns: $names" }
    return index
}

/** Appends [count] `?` marks joined by commas. */
fun appendPlaceholders(builder: StringBuilder, count: Int) {
    repeat(count) {
        if (it > 0) builder.append(",")
        builder.append("?")
    }
}

/** The rows the last INSERT, UPDATE or DELETE on [connection] changed. */
fun getTotalChangedRows(connection: SQLiteConnection): Int =
    connection.prepare("SELECT changes()").use { if (it.step()) it.getLong(0).toInt() else 0 }
