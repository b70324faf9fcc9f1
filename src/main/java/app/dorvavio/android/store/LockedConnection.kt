/*
 * Wraps a JDBC connection as a SQLite connection: each prepared statement gets a callback that
 * writes the shared inTx flag, which inTransaction reports, and JDBC errors from prepare and close
 * are rethrown as SQLiteException with their code and message.
 */
package app.dorvavio.android.store

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement

import java.sql.Connection
import java.sql.SQLException

/**
 * Adapts a JDBC [Connection] to [SQLiteConnection], turning [SQLException]s into
 * [SQLiteException]s and tracking the transaction state reported by its statements.
 */
internal class LockedConnection(private val connection: Connection) : SQLiteConnection {
    /**
     * Starts false, so a fresh connection reports no transaction until a statement's callback sets
     * it.
     */
    private var inTx = false

    override fun prepare(sql: String): SQLiteStatement {
        return try {
            LockedStatement(connection.prepareStatement(sql), sql) { inTx = it }
        } catch (e: SQLException) {
            throw SQLiteException("Error code: ${e.errorCode}, message: ${e.message}")
        }
    }

    override fun inTransaction(): Boolean = inTx

    override fun close() {
        try {
            connection.close()
        } catch (e: SQLException) {
            throw SQLiteException("Error code: ${e.errorCode}, message: ${e.message}")
        }
    }
}
