// Stands in for androidx.room.coroutines.createFlow (Google Maven, not reachable here): a query as a Flow,
// read once and again after every write to the database.
package androidx.room.coroutines

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** [block]'s result now and after each write; [tableNames] are not told apart, any write counts. */
fun <R> createFlow(
    db: RoomDatabase,
    inTransaction: Boolean,
    tableNames: Array<String>,
    block: (SQLiteConnection) -> R,
): Flow<R> = db.writes.map { performSuspending(db, true, inTransaction, block) }
