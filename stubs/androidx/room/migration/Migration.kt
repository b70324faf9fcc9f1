// Stands in for androidx.room.migration (Google Maven, not reachable here): a migration between two
// schema versions, run by RoomDatabase when a file's user_version is older than the code's.
package androidx.room.migration

import androidx.sqlite.SQLiteConnection

abstract class Migration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {
    abstract fun migrate(connection: SQLiteConnection)
}

/** Marks an auto-migration's spec; there are none here. */
interface AutoMigrationSpec
