/*
 * Defines the Room database for seven SQLite tables: conversations, members, messages, envelopes,
 * senderKeys, carried and images. Room calls createOpenDelegate when it opens the file. On an
 * empty database the delegate creates every table and index and stamps the identity hash. When the
 * database opens, or after a migration, it rebuilds the expected layout of each table and compares
 * it with what SQLite reports. It also registers all seven tables with the invalidation tracker so
 * observers hear about writes. The only per-instance state is the lazily built DAO, which every
 * dao() call shares.
 */
package app.dorvavio.android.store

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ClassName")
public class DorvavioDb_Impl : DorvavioDb() {
  /**
   * Kotlin's default lazy is synchronized, so the first dao() call builds exactly one
   * DorvavioDao_Impl, bound to this database. Concurrent first calls also receive that same
   * instance.
   */
  private val _dorvavioDao: Lazy<DorvavioDao> = lazy {
    DorvavioDao_Impl(this)
  }

  /**
   * The delegate carries a version number and two hash strings. The first hash is the same literal
   * that createAllTables writes into room_master_table, and Room compares the stored hash against
   * the delegate's hashes to decide whether the file matches this schema. If any table definition
   * below changes, those hashes and the literal must change with it, or validation fails.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11,
        "c7e6914bb95c5e352a53e75c9afb4d00", "123f06363b65190210fbf120229cec85") {
      // Runs only on a database that has no schema yet. IF NOT EXISTS makes a repeated run
      // harmless. Each index follows its table because an index cannot be created on a table that
      // does not exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The DEFAULT clauses let inserts that omit these columns still satisfy NOT NULL. Their
        // exact text (0, 'member', '') must match the default strings that onValidateSchema
        // expects for this table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `emoji` TEXT NOT NULL, `lastActivityAt` INTEGER NOT NULL, `needsKeyRotation` INTEGER NOT NULL DEFAULT 0, `pushTokenSent` TEXT, `ownerPubkey` TEXT, `salt` TEXT, `inviterPubkey` TEXT, `membership` TEXT NOT NULL DEFAULT 'member', `pendingJson` TEXT, `declinedJoinIDs` TEXT NOT NULL DEFAULT '', `keepFullPhotos` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // The composite primary key lets one pubkey appear in many conversations but only once per
        // conversation. A second insert of the same pair conflicts instead of adding a duplicate
        // row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `members` (`conversationId` TEXT NOT NULL, `pubkey` TEXT NOT NULL, `displayName` TEXT NOT NULL, `emoji` TEXT NOT NULL, `capabilityClass` TEXT NOT NULL, `capabilityAt` INTEGER NOT NULL DEFAULT 0, `isBlocked` INTEGER NOT NULL, `kx` TEXT, `pushPlatform` TEXT, `pushToken` TEXT, `pushEnv` TEXT, `pushTokenAt` INTEGER NOT NULL DEFAULT 0, `deviceEpoch` INTEGER NOT NULL DEFAULT 0, `person` TEXT, `deviceName` TEXT, PRIMARY KEY(`conversationId`, `pubkey`))")
        // Messages are unique by id alone, so equal ids in two conversations collide. The
        // conversationId index below supports per-conversation lookups without scanning the whole
        // table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderPubkey` TEXT NOT NULL, `body` TEXT NOT NULL, `sentAtMillis` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, `imageW` INTEGER NOT NULL DEFAULT 0, `imageH` INTEGER NOT NULL DEFAULT 0, `imageTrimmed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_messages_conversationId` ON `messages` (`conversationId`)")
        // The two-column index serves queries that filter on gardenID and then order or range over
        // sentAtMillis within that garden. Column order matters, because the index cannot help a
        // query on sentAtMillis alone.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `envelopes` (`messageID` TEXT NOT NULL, `gardenID` TEXT NOT NULL, `kind` TEXT NOT NULL, `senderPubkey` TEXT NOT NULL, `sentAtMillis` INTEGER NOT NULL, `raw` TEXT NOT NULL, PRIMARY KEY(`messageID`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_envelopes_gardenID_sentAtMillis` ON `envelopes` (`gardenID`, `sentAtMillis`)")
        // The secret column is stored as raw bytes (BLOB), and the validation below checks it as
        // BLOB, not TEXT.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `senderKeys` (`id` TEXT NOT NULL, `gardenID` TEXT NOT NULL, `senderPubkey` TEXT NOT NULL, `keyID` TEXT NOT NULL, `secret` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, `nextN` INTEGER NOT NULL, `isCurrent` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_senderKeys_gardenID` ON `senderKeys` (`gardenID`)")
        // The epoch index supports selecting or deleting carried rows by epoch value without a
        // full scan.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `carried` (`id` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `frame` TEXT NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_carried_epoch` ON `carried` (`epoch`)")
        // The primary key on messageID allows at most one stored jpeg per message. The
        // conversationId index supports fetching or clearing all images of one conversation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `images` (`messageID` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `jpeg` BLOB NOT NULL, PRIMARY KEY(`messageID`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_images_conversationId` ON `images` (`conversationId`)")
        // Room keeps its identity hash in a single fixed row. INSERT OR REPLACE overwrites that
        // row on a rerun instead of failing on the duplicate key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c7e6914bb95c5e352a53e75c9afb4d00')")
      }

      // Drops the seven data tables but leaves room_master_table in place. A following
      // createAllTables call overwrites its single row, so the stored hash stays consistent.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `conversations`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `members`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `messages`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `envelopes`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `senderKeys`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `carried`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `images`")
      }

      // Nothing extra happens after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // The invalidation tracker needs the open connection to set up its change tracking. Until
      // this runs, observers of the seven tables receive no notifications.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's full-text sync triggers before any migration runs, so migration statements
      // can alter tables without stale triggers firing.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        DBUtil.dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; schema checking is left to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the seven tables in a fixed order, from conversations to images, and returns at the
      // first mismatch with both the expected and the found layout in the message. It returns a
      // valid result only when all seven tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, not-null flag, primary-key position,
        // default SQL text and origin. Position 1 marks the first key column, and 0 means the
        // column is not part of the key.
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastActivityAt", TableInfo.Column("lastActivityAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text. The string "0" here must match DEFAULT 0 in
        // createAllTables, or an otherwise correct table fails validation.
        _columnsConversations.put("needsKeyRotation", TableInfo.Column("needsKeyRotation",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pushTokenSent", TableInfo.Column("pushTokenSent", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("ownerPubkey", TableInfo.Column("ownerPubkey", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("salt", TableInfo.Column("salt", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("inviterPubkey", TableInfo.Column("inviterPubkey", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The quotes belong to the SQL literal. The expected default is the five-letter text
        // member inside single quotes, exactly as written in the CREATE TABLE statement.
        _columnsConversations.put("membership", TableInfo.Column("membership", "TEXT", true, 0,
            "'member'", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pendingJson", TableInfo.Column("pendingJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Two single quotes form the SQL empty-string literal, matching DEFAULT '' for
        // declinedJoinIDs.
        _columnsConversations.put("declinedJoinIDs", TableInfo.Column("declinedJoinIDs", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("keepFullPhotos", TableInfo.Column("keepFullPhotos", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The conversations table expects no foreign keys and no indices, matching its CREATE
        // TABLE statement, which declares neither.
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        // Reads the table's actual columns, keys and indices from the open connection, giving the
        // Found side of the comparison.
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          // The message names the table and its entity class, then prints the expected and found
          // TableInfo one after the other so the two layouts can be compared.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |conversations(app.dorvavio.android.store.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        val _columnsMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 mirror PRIMARY KEY(conversationId, pubkey). Swapping the order in
        // either place would make validation fail.
        _columnsMembers.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("pubkey", TableInfo.Column("pubkey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("capabilityClass", TableInfo.Column("capabilityClass", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("capabilityAt", TableInfo.Column("capabilityAt", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("kx", TableInfo.Column("kx", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("pushPlatform", TableInfo.Column("pushPlatform", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("pushToken", TableInfo.Column("pushToken", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("pushEnv", TableInfo.Column("pushEnv", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("pushTokenAt", TableInfo.Column("pushTokenAt", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("deviceEpoch", TableInfo.Column("deviceEpoch", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("person", TableInfo.Column("person", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("deviceName", TableInfo.Column("deviceName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMembers: TableInfo = TableInfo("members", _columnsMembers, _foreignKeysMembers,
            _indicesMembers)
        // The same read-and-compare step as for conversations; a mismatch in members stops the
        // checks before messages is examined.
        val _existingMembers: TableInfo = read(connection, "members")
        if (!_infoMembers.equals(_existingMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |members(app.dorvavio.android.store.MemberEntity).
              | Expected:
              |""".trimMargin() + _infoMembers + """
              |
              | Found:
              |""".trimMargin() + _existingMembers)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderPubkey", TableInfo.Column("senderPubkey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAtMillis", TableInfo.Column("sentAtMillis", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // imageW, imageH and imageTrimmed all expect the default "0", so rows inserted without
        // image data read as zero width, zero height and not trimmed.
        _columnsMessages.put("imageW", TableInfo.Column("imageW", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageH", TableInfo.Column("imageH", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("imageTrimmed", TableInfo.Column("imageTrimmed", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique flag, column list and sort orders. Here it is
        // non-unique, on conversationId, ascending, matching the CREATE INDEX statement above.
        _indicesMessages.add(TableInfo.Index("index_messages_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(app.dorvavio.android.store.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsEnvelopes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEnvelopes.put("messageID", TableInfo.Column("messageID", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEnvelopes.put("gardenID", TableInfo.Column("gardenID", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEnvelopes.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEnvelopes.put("senderPubkey", TableInfo.Column("senderPubkey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEnvelopes.put("sentAtMillis", TableInfo.Column("sentAtMillis", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEnvelopes.put("raw", TableInfo.Column("raw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEnvelopes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEnvelopes: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected column list and ASC orders must match the CREATE INDEX column order
        // exactly. Declaring the two columns in the reverse order would fail validation.
        _indicesEnvelopes.add(TableInfo.Index("index_envelopes_gardenID_sentAtMillis", false,
            listOf("gardenID", "sentAtMillis"), listOf("ASC", "ASC")))
        val _infoEnvelopes: TableInfo = TableInfo("envelopes", _columnsEnvelopes,
            _foreignKeysEnvelopes, _indicesEnvelopes)
        val _existingEnvelopes: TableInfo = read(connection, "envelopes")
        if (!_infoEnvelopes.equals(_existingEnvelopes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |envelopes(app.dorvavio.android.store.EnvelopeEntity).
              | Expected:
              |""".trimMargin() + _infoEnvelopes + """
              |
              | Found:
              |""".trimMargin() + _existingEnvelopes)
        }
        val _columnsSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSenderKeys.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("gardenID", TableInfo.Column("gardenID", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("senderPubkey", TableInfo.Column("senderPubkey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("keyID", TableInfo.Column("keyID", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Declared type BLOB with not-null set, matching the secret column definition in
        // createAllTables.
        _columnsSenderKeys.put("secret", TableInfo.Column("secret", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("nextN", TableInfo.Column("nextN", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSenderKeys.put("isCurrent", TableInfo.Column("isCurrent", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only index expected on senderKeys is the non-unique gardenID index. Adding another
        // index in createAllTables without listing it here would make validation fail.
        _indicesSenderKeys.add(TableInfo.Index("index_senderKeys_gardenID", false,
            listOf("gardenID"), listOf("ASC")))
        val _infoSenderKeys: TableInfo = TableInfo("senderKeys", _columnsSenderKeys,
            _foreignKeysSenderKeys, _indicesSenderKeys)
        val _existingSenderKeys: TableInfo = read(connection, "senderKeys")
        if (!_infoSenderKeys.equals(_existingSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |senderKeys(app.dorvavio.android.store.SenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingSenderKeys)
        }
        val _columnsCarried: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCarried.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarried.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarried.put("frame", TableInfo.Column("frame", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCarried: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCarried: MutableSet<TableInfo.Index> = mutableSetOf()
        // The epoch index is expected as non-unique, so many carried rows may share one epoch
        // value.
        _indicesCarried.add(TableInfo.Index("index_carried_epoch", false, listOf("epoch"),
            listOf("ASC")))
        val _infoCarried: TableInfo = TableInfo("carried", _columnsCarried, _foreignKeysCarried,
            _indicesCarried)
        val _existingCarried: TableInfo = read(connection, "carried")
        if (!_infoCarried.equals(_existingCarried)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |carried(app.dorvavio.android.store.CarriedEntity).
              | Expected:
              |""".trimMargin() + _infoCarried + """
              |
              | Found:
              |""".trimMargin() + _existingCarried)
        }
        val _columnsImages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImages.put("messageID", TableInfo.Column("messageID", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImages.put("jpeg", TableInfo.Column("jpeg", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The images check is the last one, so a mismatch here is reported only after the other
        // six tables have passed.
        _indicesImages.add(TableInfo.Index("index_images_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        val _infoImages: TableInfo = TableInfo("images", _columnsImages, _foreignKeysImages,
            _indicesImages)
        val _existingImages: TableInfo = read(connection, "images")
        if (!_infoImages.equals(_existingImages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |images(app.dorvavio.android.store.ImageEntity).
              | Expected:
              |""".trimMargin() + _infoImages + """
              |
              | Found:
              |""".trimMargin() + _existingImages)
        }
        // Reached only after all seven comparisons succeed. The null message means there is
        // nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the seven tables whose writes notify observers. The empty maps mean there are no shadow
   * tables and no views whose dependencies must be tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversations", "members",
        "messages", "envelopes", "senderKeys", "carried", "images")
  }

  /**
   * Maps the DAO class to the converter classes its implementation reports as required. Room uses
   * this map to check that every needed converter has been supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DorvavioDao::class, DorvavioDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec instances are expected from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the single DAO held by the lazy field, building it on first use.
   */
  public override fun dao(): DorvavioDao = _dorvavioDao.value
}
