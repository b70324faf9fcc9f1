// Stands in for androidx.room.util.TableInfo (Google Maven, not reachable here): a table's columns, foreign
// keys and indices, as an entity expects them or as read from the file, compared to validate a schema.
package androidx.room.util

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import java.util.Locale

class TableInfo(
    val name: String,
    val columns: Map<String, Column>,
    val foreignKeys: Set<ForeignKey>,
    val indices: Set<Index>? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TableInfo) return false
        if (name != other.name || columns != other.columns || foreignKeys != other.foreignKeys) return false
        // indices only count when both sides know them
        return indices == null || other.indices == null || indices == other.indices
    }

    override fun hashCode(): Int = (name.hashCode() * 31 + columns.hashCode()) * 31 + foreignKeys.hashCode()

    override fun toString(): String =
        "TableInfo{name='$name', columns=${columns.values.sortedBy { it.name }}, foreignKeys=$foreignKeys, " +
            "indices=${indices?.sortedBy { it.name }}}"

    class Column(
        val name: String,
        val type: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
        val defaultValue: String?,
        val createdFrom: Int,
    ) {
        /** The SQLite type affinity of [type]. */
        val affinity: String = affinityOf(type)

        // a default only counts when the entity side names one
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Column) return false
            if (name != other.name || primaryKeyPosition != other.primaryKeyPosition || notNull != other.notNull) return false
            if (affinity != other.affinity) return false
            // Defaults are compared as exact strings here, and two columns from the same origin
            // never differ by their defaults. Room's TableInfo also accepts a default wrapped in
            // parentheses on one side. When both columns come from the entity, or both from the
            // database, Room also requires their defaults to match.
            if (createdFrom == CREATED_FROM_ENTITY && other.createdFrom == CREATED_FROM_DATABASE &&
                defaultValue != null && defaultValue != other.defaultValue
            ) return false
            if (createdFrom == CREATED_FROM_DATABASE && other.createdFrom == CREATED_FROM_ENTITY &&
                other.defaultValue != null && other.defaultValue != defaultValue
            ) return false
            return true
        }

        override fun hashCode(): Int = ((name.hashCode() * 31 + affinity.hashCode()) * 31 + notNull.hashCode()) * 31 + primaryKeyPosition

        override fun toString(): String =
            "Column{name='$name', type='$type', affinity='$affinity', notNull=$notNull, " +
                "primaryKeyPosition=$primaryKeyPosition, defaultValue='${defaultValue ?: "undefined"}'}"
    }

    data class ForeignKey(
        val referenceTable: String,
        val onDelete: String,
        val onUpdate: String,
        val columnNames: List<String>,
        val referenceColumnNames: List<String>,
    )

    data class Index(val name: String, val unique: Boolean, val columns: List<String>, val orders: List<String>)

    companion object {
        const val CREATED_FROM_UNKNOWN: Int = 0
        const val CREATED_FROM_ENTITY: Int = 1
        const val CREATED_FROM_DATABASE: Int = 2

        /** The table [tableName] as the file has it. */
        fun read(connection: SQLiteConnection, tableName: String): TableInfo {
            val columns = connection.rows("PRAGMA table_info(`$tableName`)") {
                Column(text("name"), text("type"), long("notnull") != 0L, long("pk").toInt(), textOrNull("dflt_value"), CREATED_FROM_DATABASE)
            }.associateBy { it.name }
            // one row per column pair: grouped by key id, in sequence
            val foreignKeys = connection.rows("PRAGMA foreign_key_list(`$tableName`)") {
                Triple(long("id"), long("seq"), ForeignKey(text("table"), text("on_delete"), text("on_update"), listOf(text("from")), listOf(textOrNull("to").orEmpty())))
            }.groupBy { it.first }.values.map { parts ->
                val keys = parts.sortedBy { it.second }.map { it.third }
                keys.first().copy(columnNames = keys.flatMap { it.columnNames }, referenceColumnNames = keys.flatMap { it.referenceColumnNames })
            }.toSet()
            // only indices made by CREATE INDEX; their key columns in order
            val indices = connection.rows("PRAGMA index_list(`$tableName`)") {
                Triple(text("name"), long("unique") != 0L, text("origin"))
            }.filter { it.third == "c" }.map { (name, unique) ->
                val keys = connection.rows("PRAGMA index_xinfo(`$name`)") {
                    if (long("key") == 1L) Triple(long("seqno"), text("name"), if (long("desc") == 1L) "DESC" else "ASC") else null
                }.filterNotNull().sortedBy { it.first }
                Index(name, unique, keys.map { it.second }, keys.map { it.third })
            }.toSet()
            return TableInfo(tableName, columns, foreignKeys, indices)
        }

        private fun <T> SQLiteConnection.rows(sql: String, row: SQLiteStatement.() -> T): List<T> =
            prepare(sql).use { buildList { while (it.step()) add(it.row()) } }

        private fun SQLiteStatement.at(column: String): Int = getColumnIndexOrThrow(this, column)
        private fun SQLiteStatement.text(column: String): String = getText(at(column))
        private fun SQLiteStatement.textOrNull(column: String): String? = at(column).let { if (isNull(it)) null else getText(it) }
        private fun SQLiteStatement.long(column: String): Long = getLong(at(column))

        /** SQLite's rules for a declared type's affinity. */
        private fun affinityOf(type: String): String {
            // Affinity is a type-name string in this stub, where Room keeps it as one of the
            // integer affinity constants of ColumnInfo.
            val t = type.uppercase(Locale.US)
            return when {
                "INT" in t -> "INTEGER"
                "CHAR" in t || "CLOB" in t || "TEXT" in t -> "TEXT"
                "BLOB" in t || t.isEmpty() -> "BLOB"
                "REAL" in t || "FLOA" in t || "DOUB" in t -> "REAL"
                else -> "NUMERIC"
            }
        }
    }
}
