package app.dorvavio.android.store

import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/**
 * Adapts a JDBC [PreparedStatement] to [SQLiteStatement]: binds are 1-based, columns 0-based, and
 * the statement runs on the first [step]. [onTx] hears whether a transaction is open after a
 * BEGIN, COMMIT, END or ROLLBACK has run; [SQLException]s become [SQLiteException]s.
 */
internal class LockedStatement(
    private val ps: PreparedStatement,
    private val sql: String,
    private val onTx: (Boolean) -> Unit,
) : SQLiteStatement {
    private var rs: ResultSet? = null
    private var ran = false

    override fun bindBlob(index: Int, value: ByteArray) = jdbc { ps.setBytes(index, value) }
    override fun bindLong(index: Int, value: Long) = jdbc { ps.setLong(index, value) }
    override fun bindText(index: Int, value: String) = jdbc { ps.setString(index, value) }
    override fun bindNull(index: Int) = jdbc { ps.setNull(index, Types.NULL) }

    override fun getBlob(index: Int): ByteArray = jdbc { row().getBytes(index + 1) }
    override fun getLong(index: Int): Long = jdbc { row().getLong(index + 1) }
    override fun getText(index: Int): String = jdbc { row().getString(index + 1) }
    override fun isNull(index: Int): Boolean = jdbc { row().getObject(index + 1) == null }

    // the names are known before the statement runs; sqlite-jdbc tells "no columns" by refusing column 1
    override fun getColumnCount(): Int =
        try {
            (rs?.metaData ?: ps.metaData).columnCount
        } catch (e: SQLException) {
            0
        }

    override fun getColumnName(index: Int): String = jdbc { (rs?.metaData ?: ps.metaData).getColumnName(index + 1) }

    override fun step(): Boolean = jdbc {
        rs?.let { return@jdbc it.next() }
        if (ran) return@jdbc false
        ran = true
        // true when the statement gives rows (SELECT, and some PRAGMAs)
        val hasRows = ps.execute()
        noteTransaction()
        if (hasRows) rs = ps.resultSet
        rs?.next() ?: false
    }

    override fun close() {
        jdbc {
            try {
                rs?.close()
            } finally {
                ps.close()
            }
        }
    }

    private fun row(): ResultSet = rs ?: throw SQLiteException("no row: step() first ($sql)")

    private fun noteTransaction() {
        val words = sql.trim().uppercase().split(Regex("\\s+"))
        when (words.first()) {
            "BEGIN" -> onTx(true)
            "COMMIT", "END" -> onTx(false)
            // ROLLBACK TO a savepoint leaves the transaction open
            "ROLLBACK" -> if ("TO" !in words) onTx(false)
        }
    }

    private inline fun <T> jdbc(body: () -> T): T =
        try {
            body()
        } catch (e: SQLException) {
            throw SQLiteException("Error code: ${e.errorCode}, message: ${e.message}")
        }
}
