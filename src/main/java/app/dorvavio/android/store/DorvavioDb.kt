package app.dorvavio.android.store

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.dorvavio.home.AtRest
import java.io.File
import kotlinx.coroutines.Dispatchers

@Database(
  entities = [ConversationEntity::class, MemberEntity::class, MessageEntity::class, EnvelopeEntity::class, SenderKeyEntity::class, CarriedEntity::class, ImageEntity::class],
  version = 11,
  exportSchema = false,
)
abstract class DorvavioDb : RoomDatabase() {
  private lateinit var file: File

  abstract fun dao(): DorvavioDao

  companion object {
    /** 10 → 11: members gain the nullable `person` and `deviceName` columns. */
    private val MIGRATION_10_11 = object : Migration(10, 11) {
      override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `members` ADD COLUMN `person` TEXT")
        connection.execSQL("ALTER TABLE `members` ADD COLUMN `deviceName` TEXT")
      }
    }

    /**
     * Opens the database in [dir]. With a [key], a leftover file is recovered first and a plain
     * SQLite file is locked with the key before opening; a null [key] opens it plain.
     */
    fun open(dir: File, key: String? = AtRest.of(dir).dbKey()): DorvavioDb {
      val file = File(dir, "dorvavio.db")
      if (key != null) {
        LockedSqliteDriver.recover(file)
        if (file.isFile && file.length() > 0 && AtRest.isPlainSqlite(file)) {
          LockedSqliteDriver.lock(file, key)
        }
      }
      return Room.databaseBuilder<DorvavioDb>(file.absolutePath)
        .setDriver(LockedSqliteDriver(key))
        .setQueryCoroutineContext(Dispatchers.IO)
        .addMigrations(MIGRATION_10_11)
        .build()
        .also { it.file = file }
    }
  }

  /** Closes the database and deletes its file along with every side file sharing its name prefix. */
final override fun clearAllTables() {
    close()
    file.parentFile.listFiles { f -> f.name.startsWith(file.name) }?.forEach { it.delete() }
}
}
