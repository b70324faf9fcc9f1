// Stands in for androidx.sqlite (Google Maven, not reachable here): the driver, connection and statement
// interfaces the Room code runs on, and execSQL. LockedSqliteDriver implements them over JDBC.
package androidx.sqlite

/** Opens connections to a database file. */
interface SQLiteDriver {
    fun open(fileName: String): SQLiteConnection
}

/** One connection to a database. */
interface SQLiteConnection : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement
    fun inTransaction(): Boolean
    override fun close()
}

/** A prepared statement: binds are 1-based, columns 0-based; [step] runs it and moves to the next row. */
interface SQLiteStatement : AutoCloseable {
    /**
     * This interface has fewer members than androidx.sqlite's, which also has bindDouble,
     * getDouble, reset and clearBindings.
     */
    fun bindBlob(index: Int, value: ByteArray)
    fun bindLong(index: Int, value: Long)
    fun bindText(index: Int, value: String)
    fun bindNull(index: Int)
    fun getBlob(index: Int): ByteArray
    fun getLong(index: Int): Long
    fun getText(index: Int): String
    fun isNull(index: Int): Boolean
    fun getColumnCount(): Int
    fun getColumnName(index: Int): String
    /** True while a row is there to read. */
    fun step(): Boolean
    override fun close()
}

class SQLiteException(message: String) : RuntimeException(message)

object SQLite {
    /** Runs one statement, ignoring any rows it gives. */
    fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

/** Runs one statement, ignoring any rows it gives. */
fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { it.step() }
}
