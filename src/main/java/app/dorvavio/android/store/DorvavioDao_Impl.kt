/*
 * Implements the DorvavioDao interface on a Room database, covering conversations, members,
 * messages, images, envelopes, sender keys and carried frames. The insert and upsert methods hand
 * their entity to an adapter built once in init. Every other DAO method prepares one SQLite
 * statement, binds arguments by 1-based position, steps it and closes it in a finally block. Reads
 * run read-only outside a transaction and copy each row into an entity column by column; integer
 * flags become Booleans by comparing with zero, and nullable columns are checked with isNull
 * first. Writes each run in their own read-write transaction, and the Flow methods re-run their
 * query whenever Room reports a change to the table they name.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database and seven reusable adapters as its only state, and every method works through
 * them. Results are built fresh on each call and nothing is cached between calls, so two
 * back-to-back reads can differ if a write lands in between.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DorvavioDao_Impl(
  __db: RoomDatabase,
) : DorvavioDao {
  /**
   * The database that every method passes to performSuspending or createFlow. It supplies
   * connections and decides whether a block runs read-only or inside a transaction; all methods
   * share this one instance.
   */
  private val db: RoomDatabase

  /**
   * Writes MessageEntity rows for insertMessage. It is created once in init and reused on every
   * call, so no per-call setup happens. Its SQL and its conflict handling live in
   * MessageInsertAdapter.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Writes ImageEntity rows for insertImage. The images table it fills is the one later read by
   * image and imageSizes and changed by replaceImage and the two image delete methods.
   */
  private val __insertAdapterOfImageEntity: EntityInsertAdapter<ImageEntity>

  /**
   * Writes EnvelopeEntity rows for insertEnvelope. The envelopes table it fills is read by held,
   * the envelope queries, tombstones and envelopesOfGarden, and changed by buryEnvelope and
   * deleteEnvelopes.
   */
  private val __insertAdapterOfEnvelopeEntity: EntityInsertAdapter<EnvelopeEntity>

  /**
   * Writes CarriedEntity rows for insertCarried. The carried table is read by carried and
   * carriedCount and trimmed by deleteCarriedBefore and deleteOldestCarried.
   */
  private val __insertAdapterOfCarriedEntity: EntityInsertAdapter<CarriedEntity>

  /**
   * Pairs an insert adapter with an update adapter so that upsertConversation can either add a new
   * conversation or overwrite an existing one with the same key.
   */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity>

  /**
   * Upsert pair for member rows. Along with setCapability, setBlocked, blockIn and
   * forgetPushTokens, this is one of the ways the members table changes.
   */
  private val __upsertAdapterOfMemberEntity: EntityUpsertAdapter<MemberEntity>

  /**
   * Upsert pair for sender-key rows. It is the only way in this class to add a sender key or to
   * mark one as current again after retireMyKeys has cleared the flag.
   */
  private val __upsertAdapterOfSenderKeyEntity: EntityUpsertAdapter<SenderKeyEntity>
  /**
   * Fills every adapter field from the constructor's database before any method can run. Each
   * method reads these fields, so this order matters.
   */
  init {
    this.db = __db
    this.__insertAdapterOfMessageEntity = MessageInsertAdapter()
    this.__insertAdapterOfImageEntity = ImageInsertAdapter()
    this.__insertAdapterOfEnvelopeEntity = EnvelopeInsertAdapter()
    this.__insertAdapterOfCarriedEntity = CarriedInsertAdapter()
    // Room's EntityUpsertAdapter tries the insert first and, if the insert hits a primary-key or
    // unique conflict, runs the update adapter on the same entity instead. A second upsert of the
    // same conversation therefore overwrites the stored row rather than failing.
    this.__upsertAdapterOfConversationEntity = EntityUpsertAdapter<ConversationEntity>(ConversationInsertAdapter(), ConversationUpdateAdapter())
    this.__upsertAdapterOfMemberEntity = EntityUpsertAdapter<MemberEntity>(MemberInsertAdapter(), MemberUpdateAdapter())
    this.__upsertAdapterOfSenderKeyEntity = EntityUpsertAdapter<SenderKeyEntity>(SenderKeyInsertAdapter(), SenderKeyUpdateAdapter())
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the insert happens inside its own write
   * transaction. It returns the row id that the adapter reports for the new row.
   */
  public override suspend fun insertMessage(m: MessageEntity): Long = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, m)
  }

  /**
   * Same pattern as insertMessage, but for the images table. The message id stored in the entity
   * is the key that image, replaceImage and deleteImagesByID later look up.
   */
  public override suspend fun insertImage(i: ImageEntity): Long = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfImageEntity.insertAndReturnId(_connection, i)
  }

  /**
   * Stores one envelope in its own write transaction. The envelopes read by hasEnvelope, held and
   * the envelope queries come from rows added here.
   */
  public override suspend fun insertEnvelope(e: EnvelopeEntity): Long = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfEnvelopeEntity.insertAndReturnId(_connection, e)
  }

  /**
   * Adds one carried frame and returns the row id the adapter reports. Trimming happens separately
   * through deleteCarriedBefore or deleteOldestCarried.
   */
  public override suspend fun insertCarried(c: CarriedEntity): Long = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfCarriedEntity.insertAndReturnId(_connection, c)
  }

  /**
   * Returns Unit, because the upsert adapter does not report which of its two paths ran. Callers
   * cannot tell a new conversation from an overwritten one.
   */
  public override suspend fun upsertConversation(c: ConversationEntity): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, c)
  }

  /**
   * Writes the whole MemberEntity, so every column, including push fields and capability, is taken
   * from the argument. The timestamp check that setCapability makes is not applied here.
   */
  public override suspend fun upsertMember(m: MemberEntity): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfMemberEntity.upsert(_connection, m)
  }

  /**
   * Upserts a key exactly as given, isCurrent flag included. To make a new key the only current
   * one, call retireMyKeys for the garden first; calling it afterwards would also clear the new
   * key's flag.
   */
  public override suspend fun upsertSenderKey(k: SenderKeyEntity): Unit = performSuspending(db, false, true) { _connection ->
    __upsertAdapterOfSenderKeyEntity.upsert(_connection, k)
  }

  /**
   * Returns a stream of all conversations. Room's createFlow runs the query once on collection and
   * again each time the conversations table is written, for example by touchConversation,
   * renameConversation or upsertConversation.
   */
  public override fun conversations(): Flow<List<ConversationEntity>> {
    // Sorts by lastActivityAt, highest first. A conversation moved by touchConversation to a
    // larger timestamp jumps to the head of the next emitted list; rows with equal timestamps come
    // out in no set order.
    val _sql: String = "SELECT * FROM conversations ORDER BY lastActivityAt DESC"
    // The false argument means the query does not run inside a transaction. The array lists the
    // tables whose invalidation triggers a fresh query, so changes to members or messages alone do
    // not re-emit.
    return createFlow(db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement on both the normal path and when a column lookup or
      // a read throws. Without it a failed query would leave the statement open on the connection.
      try {
        // Looks up each column by name once, before the row loop. If a name is missing from the
        // result set the call throws, so a renamed column fails the whole query instead of
        // yielding wrong fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfNeedsKeyRotation: Int = getColumnIndexOrThrow(_stmt, "needsKeyRotation")
        val _columnIndexOfPushTokenSent: Int = getColumnIndexOrThrow(_stmt, "pushTokenSent")
        val _columnIndexOfOwnerPubkey: Int = getColumnIndexOrThrow(_stmt, "ownerPubkey")
        val _columnIndexOfSalt: Int = getColumnIndexOrThrow(_stmt, "salt")
        val _columnIndexOfInviterPubkey: Int = getColumnIndexOrThrow(_stmt, "inviterPubkey")
        val _columnIndexOfMembership: Int = getColumnIndexOrThrow(_stmt, "membership")
        val _columnIndexOfPendingJson: Int = getColumnIndexOrThrow(_stmt, "pendingJson")
        val _columnIndexOfDeclinedJoinIDs: Int = getColumnIndexOrThrow(_stmt, "declinedJoinIDs")
        val _columnIndexOfKeepFullPhotos: Int = getColumnIndexOrThrow(_stmt, "keepFullPhotos")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out. An empty table
        // therefore yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpLastActivityAt: Long
          _tmpLastActivityAt = _stmt.getLong(_columnIndexOfLastActivityAt)
          val _tmpNeedsKeyRotation: Boolean
          val _tmp: Int
          // SQLite stores the flag as an integer. Any non-zero value reads as true, so a stored 1
          // or 2 gives true and only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfNeedsKeyRotation).toInt()
          _tmpNeedsKeyRotation = _tmp != 0
          // Nullable text columns are checked with isNull before reading, so a SQL NULL becomes a
          // Kotlin null rather than being read as text. The same pattern covers ownerPubkey, salt,
          // inviterPubkey and pendingJson below.
          val _tmpPushTokenSent: String?
          if (_stmt.isNull(_columnIndexOfPushTokenSent)) {
            _tmpPushTokenSent = null
          } else {
            _tmpPushTokenSent = _stmt.getText(_columnIndexOfPushTokenSent)
          }
          val _tmpOwnerPubkey: String?
          if (_stmt.isNull(_columnIndexOfOwnerPubkey)) {
            _tmpOwnerPubkey = null
          } else {
            _tmpOwnerPubkey = _stmt.getText(_columnIndexOfOwnerPubkey)
          }
          val _tmpSalt: String?
          if (_stmt.isNull(_columnIndexOfSalt)) {
            _tmpSalt = null
          } else {
            _tmpSalt = _stmt.getText(_columnIndexOfSalt)
          }
          val _tmpInviterPubkey: String?
          if (_stmt.isNull(_columnIndexOfInviterPubkey)) {
            _tmpInviterPubkey = null
          } else {
            _tmpInviterPubkey = _stmt.getText(_columnIndexOfInviterPubkey)
          }
          // Membership is read without a null check, like name and emoji, because the entity
          // declares it non-null. setMembership always binds text for this column.
          val _tmpMembership: String
          _tmpMembership = _stmt.getText(_columnIndexOfMembership)
          val _tmpPendingJson: String?
          if (_stmt.isNull(_columnIndexOfPendingJson)) {
            _tmpPendingJson = null
          } else {
            _tmpPendingJson = _stmt.getText(_columnIndexOfPendingJson)
          }
          val _tmpDeclinedJoinIDs: String
          _tmpDeclinedJoinIDs = _stmt.getText(_columnIndexOfDeclinedJoinIDs)
          val _tmpKeepFullPhotos: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepFullPhotos).toInt()
          _tmpKeepFullPhotos = _tmp_1 != 0
          // The arguments are positional and must follow ConversationEntity's constructor order:
          // id, name, emoji, lastActivityAt, the flag, the four nullable strings, membership,
          // pendingJson, declinedJoinIDs, keepFullPhotos. Swapping two String arguments would
          // still compile.
          _item =
              ConversationEntity(_tmpId,_tmpName,_tmpEmoji,_tmpLastActivityAt,_tmpNeedsKeyRotation,_tmpPushTokenSent,_tmpOwnerPubkey,_tmpSalt,_tmpInviterPubkey,_tmpMembership,_tmpPendingJson,_tmpDeclinedJoinIDs,_tmpKeepFullPhotos)
          _result.add(_item)
        }
        // The list is the value of the try block, so it becomes the result of the block passed to
        // createFlow and is what the flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same rows as conversations(), but with no ORDER BY, so callers that need
   * recency order must sort the result themselves.
   */
  public override suspend fun conversationsOnce(): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM conversations"
    // The arguments true, false run the block on a read-only connection and outside a transaction.
    // This is the pattern every suspend read in this class uses.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfNeedsKeyRotation: Int = getColumnIndexOrThrow(_stmt, "needsKeyRotation")
        val _columnIndexOfPushTokenSent: Int = getColumnIndexOrThrow(_stmt, "pushTokenSent")
        val _columnIndexOfOwnerPubkey: Int = getColumnIndexOrThrow(_stmt, "ownerPubkey")
        val _columnIndexOfSalt: Int = getColumnIndexOrThrow(_stmt, "salt")
        val _columnIndexOfInviterPubkey: Int = getColumnIndexOrThrow(_stmt, "inviterPubkey")
        val _columnIndexOfMembership: Int = getColumnIndexOrThrow(_stmt, "membership")
        val _columnIndexOfPendingJson: Int = getColumnIndexOrThrow(_stmt, "pendingJson")
        val _columnIndexOfDeclinedJoinIDs: Int = getColumnIndexOrThrow(_stmt, "declinedJoinIDs")
        val _columnIndexOfKeepFullPhotos: Int = getColumnIndexOrThrow(_stmt, "keepFullPhotos")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpLastActivityAt: Long
          _tmpLastActivityAt = _stmt.getLong(_columnIndexOfLastActivityAt)
          val _tmpNeedsKeyRotation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsKeyRotation).toInt()
          _tmpNeedsKeyRotation = _tmp != 0
          val _tmpPushTokenSent: String?
          if (_stmt.isNull(_columnIndexOfPushTokenSent)) {
            _tmpPushTokenSent = null
          } else {
            _tmpPushTokenSent = _stmt.getText(_columnIndexOfPushTokenSent)
          }
          val _tmpOwnerPubkey: String?
          if (_stmt.isNull(_columnIndexOfOwnerPubkey)) {
            _tmpOwnerPubkey = null
          } else {
            _tmpOwnerPubkey = _stmt.getText(_columnIndexOfOwnerPubkey)
          }
          val _tmpSalt: String?
          if (_stmt.isNull(_columnIndexOfSalt)) {
            _tmpSalt = null
          } else {
            _tmpSalt = _stmt.getText(_columnIndexOfSalt)
          }
          val _tmpInviterPubkey: String?
          if (_stmt.isNull(_columnIndexOfInviterPubkey)) {
            _tmpInviterPubkey = null
          } else {
            _tmpInviterPubkey = _stmt.getText(_columnIndexOfInviterPubkey)
          }
          val _tmpMembership: String
          _tmpMembership = _stmt.getText(_columnIndexOfMembership)
          val _tmpPendingJson: String?
          if (_stmt.isNull(_columnIndexOfPendingJson)) {
            _tmpPendingJson = null
          } else {
            _tmpPendingJson = _stmt.getText(_columnIndexOfPendingJson)
          }
          val _tmpDeclinedJoinIDs: String
          _tmpDeclinedJoinIDs = _stmt.getText(_columnIndexOfDeclinedJoinIDs)
          val _tmpKeepFullPhotos: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepFullPhotos).toInt()
          _tmpKeepFullPhotos = _tmp_1 != 0
          _item =
              ConversationEntity(_tmpId,_tmpName,_tmpEmoji,_tmpLastActivityAt,_tmpNeedsKeyRotation,_tmpPushTokenSent,_tmpOwnerPubkey,_tmpSalt,_tmpInviterPubkey,_tmpMembership,_tmpPendingJson,_tmpDeclinedJoinIDs,_tmpKeepFullPhotos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one conversation by id and returns null when no row matches. It maps columns the same
   * way as conversations(), but reads at most one row.
   */
  public override suspend fun conversation(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Statement parameters are numbered from 1, so the single ? in the WHERE clause is index
        // 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
        val _columnIndexOfNeedsKeyRotation: Int = getColumnIndexOrThrow(_stmt, "needsKeyRotation")
        val _columnIndexOfPushTokenSent: Int = getColumnIndexOrThrow(_stmt, "pushTokenSent")
        val _columnIndexOfOwnerPubkey: Int = getColumnIndexOrThrow(_stmt, "ownerPubkey")
        val _columnIndexOfSalt: Int = getColumnIndexOrThrow(_stmt, "salt")
        val _columnIndexOfInviterPubkey: Int = getColumnIndexOrThrow(_stmt, "inviterPubkey")
        val _columnIndexOfMembership: Int = getColumnIndexOrThrow(_stmt, "membership")
        val _columnIndexOfPendingJson: Int = getColumnIndexOrThrow(_stmt, "pendingJson")
        val _columnIndexOfDeclinedJoinIDs: Int = getColumnIndexOrThrow(_stmt, "declinedJoinIDs")
        val _columnIndexOfKeepFullPhotos: Int = getColumnIndexOrThrow(_stmt, "keepFullPhotos")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpLastActivityAt: Long
          _tmpLastActivityAt = _stmt.getLong(_columnIndexOfLastActivityAt)
          val _tmpNeedsKeyRotation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsKeyRotation).toInt()
          _tmpNeedsKeyRotation = _tmp != 0
          val _tmpPushTokenSent: String?
          if (_stmt.isNull(_columnIndexOfPushTokenSent)) {
            _tmpPushTokenSent = null
          } else {
            _tmpPushTokenSent = _stmt.getText(_columnIndexOfPushTokenSent)
          }
          val _tmpOwnerPubkey: String?
          if (_stmt.isNull(_columnIndexOfOwnerPubkey)) {
            _tmpOwnerPubkey = null
          } else {
            _tmpOwnerPubkey = _stmt.getText(_columnIndexOfOwnerPubkey)
          }
          val _tmpSalt: String?
          if (_stmt.isNull(_columnIndexOfSalt)) {
            _tmpSalt = null
          } else {
            _tmpSalt = _stmt.getText(_columnIndexOfSalt)
          }
          val _tmpInviterPubkey: String?
          if (_stmt.isNull(_columnIndexOfInviterPubkey)) {
            _tmpInviterPubkey = null
          } else {
            _tmpInviterPubkey = _stmt.getText(_columnIndexOfInviterPubkey)
          }
          val _tmpMembership: String
          _tmpMembership = _stmt.getText(_columnIndexOfMembership)
          val _tmpPendingJson: String?
          if (_stmt.isNull(_columnIndexOfPendingJson)) {
            _tmpPendingJson = null
          } else {
            _tmpPendingJson = _stmt.getText(_columnIndexOfPendingJson)
          }
          val _tmpDeclinedJoinIDs: String
          _tmpDeclinedJoinIDs = _stmt.getText(_columnIndexOfDeclinedJoinIDs)
          val _tmpKeepFullPhotos: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfKeepFullPhotos).toInt()
          _tmpKeepFullPhotos = _tmp_1 != 0
          _result =
              ConversationEntity(_tmpId,_tmpName,_tmpEmoji,_tmpLastActivityAt,_tmpNeedsKeyRotation,_tmpPushTokenSent,_tmpOwnerPubkey,_tmpSalt,_tmpInviterPubkey,_tmpMembership,_tmpPendingJson,_tmpDeclinedJoinIDs,_tmpKeepFullPhotos)
        } else {
          // No matching row gives null rather than an exception, so callers can tell an unknown id
          // from a failed query.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the members of one conversation. Invalidation is by table, so a write to any
   * conversation's members re-runs this query even if its own rows did not change.
   */
  public override fun members(conversationId: String): Flow<List<MemberEntity>> {
    val _sql: String = "SELECT * FROM members WHERE conversationId = ?"
    // The members table name here has to match the table the query reads. If it did not, writes to
    // members would not refresh the stream.
    return createFlow(db, false, arrayOf("members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfPubkey: Int = getColumnIndexOrThrow(_stmt, "pubkey")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfCapabilityClass: Int = getColumnIndexOrThrow(_stmt, "capabilityClass")
        val _columnIndexOfCapabilityAt: Int = getColumnIndexOrThrow(_stmt, "capabilityAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        // kx, the three push fields, person and deviceName may be NULL and are checked first.
        // pushTokenAt and deviceEpoch further down are read as plain longs without a null check.
        val _columnIndexOfKx: Int = getColumnIndexOrThrow(_stmt, "kx")
        val _columnIndexOfPushPlatform: Int = getColumnIndexOrThrow(_stmt, "pushPlatform")
        val _columnIndexOfPushToken: Int = getColumnIndexOrThrow(_stmt, "pushToken")
        val _columnIndexOfPushEnv: Int = getColumnIndexOrThrow(_stmt, "pushEnv")
        val _columnIndexOfPushTokenAt: Int = getColumnIndexOrThrow(_stmt, "pushTokenAt")
        val _columnIndexOfDeviceEpoch: Int = getColumnIndexOrThrow(_stmt, "deviceEpoch")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpPubkey: String
          _tmpPubkey = _stmt.getText(_columnIndexOfPubkey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpCapabilityClass: String
          _tmpCapabilityClass = _stmt.getText(_columnIndexOfCapabilityClass)
          val _tmpCapabilityAt: Long
          _tmpCapabilityAt = _stmt.getLong(_columnIndexOfCapabilityAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpKx: String?
          if (_stmt.isNull(_columnIndexOfKx)) {
            _tmpKx = null
          } else {
            _tmpKx = _stmt.getText(_columnIndexOfKx)
          }
          val _tmpPushPlatform: String?
          if (_stmt.isNull(_columnIndexOfPushPlatform)) {
            _tmpPushPlatform = null
          } else {
            _tmpPushPlatform = _stmt.getText(_columnIndexOfPushPlatform)
          }
          val _tmpPushToken: String?
          if (_stmt.isNull(_columnIndexOfPushToken)) {
            _tmpPushToken = null
          } else {
            _tmpPushToken = _stmt.getText(_columnIndexOfPushToken)
          }
          val _tmpPushEnv: String?
          if (_stmt.isNull(_columnIndexOfPushEnv)) {
            _tmpPushEnv = null
          } else {
            _tmpPushEnv = _stmt.getText(_columnIndexOfPushEnv)
          }
          // pushTokenAt is kept even when forgetPushTokens clears the platform and token, so a row
          // can hold a timestamp with no token.
          val _tmpPushTokenAt: Long
          _tmpPushTokenAt = _stmt.getLong(_columnIndexOfPushTokenAt)
          val _tmpDeviceEpoch: Long
          _tmpDeviceEpoch = _stmt.getLong(_columnIndexOfDeviceEpoch)
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpDeviceName: String?
          if (_stmt.isNull(_columnIndexOfDeviceName)) {
            _tmpDeviceName = null
          } else {
            _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          }
          // The fifteen arguments are positional in MemberEntity's order, starting with
          // conversationId and pubkey. The same call appears in membersOnce, devicesOf and
          // devicesOfOnce and must change with them.
          _item =
              MemberEntity(_tmpConversationId,_tmpPubkey,_tmpDisplayName,_tmpEmoji,_tmpCapabilityClass,_tmpCapabilityAt,_tmpIsBlocked,_tmpKx,_tmpPushPlatform,_tmpPushToken,_tmpPushEnv,_tmpPushTokenAt,_tmpDeviceEpoch,_tmpPerson,_tmpDeviceName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspend, single-read counterpart of members(conversationId): the same SQL and mapping,
   * returned once instead of as a stream. Like members(), it sets no order.
   */
  public override suspend fun membersOnce(conversationId: String): List<MemberEntity> {
    val _sql: String = "SELECT * FROM members WHERE conversationId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfPubkey: Int = getColumnIndexOrThrow(_stmt, "pubkey")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfCapabilityClass: Int = getColumnIndexOrThrow(_stmt, "capabilityClass")
        val _columnIndexOfCapabilityAt: Int = getColumnIndexOrThrow(_stmt, "capabilityAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfKx: Int = getColumnIndexOrThrow(_stmt, "kx")
        val _columnIndexOfPushPlatform: Int = getColumnIndexOrThrow(_stmt, "pushPlatform")
        val _columnIndexOfPushToken: Int = getColumnIndexOrThrow(_stmt, "pushToken")
        val _columnIndexOfPushEnv: Int = getColumnIndexOrThrow(_stmt, "pushEnv")
        val _columnIndexOfPushTokenAt: Int = getColumnIndexOrThrow(_stmt, "pushTokenAt")
        val _columnIndexOfDeviceEpoch: Int = getColumnIndexOrThrow(_stmt, "deviceEpoch")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpPubkey: String
          _tmpPubkey = _stmt.getText(_columnIndexOfPubkey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpCapabilityClass: String
          _tmpCapabilityClass = _stmt.getText(_columnIndexOfCapabilityClass)
          val _tmpCapabilityAt: Long
          _tmpCapabilityAt = _stmt.getLong(_columnIndexOfCapabilityAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpKx: String?
          if (_stmt.isNull(_columnIndexOfKx)) {
            _tmpKx = null
          } else {
            _tmpKx = _stmt.getText(_columnIndexOfKx)
          }
          val _tmpPushPlatform: String?
          if (_stmt.isNull(_columnIndexOfPushPlatform)) {
            _tmpPushPlatform = null
          } else {
            _tmpPushPlatform = _stmt.getText(_columnIndexOfPushPlatform)
          }
          val _tmpPushToken: String?
          if (_stmt.isNull(_columnIndexOfPushToken)) {
            _tmpPushToken = null
          } else {
            _tmpPushToken = _stmt.getText(_columnIndexOfPushToken)
          }
          val _tmpPushEnv: String?
          if (_stmt.isNull(_columnIndexOfPushEnv)) {
            _tmpPushEnv = null
          } else {
            _tmpPushEnv = _stmt.getText(_columnIndexOfPushEnv)
          }
          val _tmpPushTokenAt: Long
          _tmpPushTokenAt = _stmt.getLong(_columnIndexOfPushTokenAt)
          val _tmpDeviceEpoch: Long
          _tmpDeviceEpoch = _stmt.getLong(_columnIndexOfDeviceEpoch)
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpDeviceName: String?
          if (_stmt.isNull(_columnIndexOfDeviceName)) {
            _tmpDeviceName = null
          } else {
            _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          }
          _item =
              MemberEntity(_tmpConversationId,_tmpPubkey,_tmpDisplayName,_tmpEmoji,_tmpCapabilityClass,_tmpCapabilityAt,_tmpIsBlocked,_tmpKx,_tmpPushPlatform,_tmpPushToken,_tmpPushEnv,_tmpPushTokenAt,_tmpDeviceEpoch,_tmpPerson,_tmpDeviceName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every member row whose person column equals the argument, across all conversations. In
   * SQL, person = ? is never true for a NULL person, so rows without a person never appear.
   */
  public override fun devicesOf(person: String): Flow<List<MemberEntity>> {
    val _sql: String = "SELECT * FROM members WHERE person = ?"
    return createFlow(db, false, arrayOf("members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, person)
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfPubkey: Int = getColumnIndexOrThrow(_stmt, "pubkey")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfCapabilityClass: Int = getColumnIndexOrThrow(_stmt, "capabilityClass")
        val _columnIndexOfCapabilityAt: Int = getColumnIndexOrThrow(_stmt, "capabilityAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfKx: Int = getColumnIndexOrThrow(_stmt, "kx")
        val _columnIndexOfPushPlatform: Int = getColumnIndexOrThrow(_stmt, "pushPlatform")
        val _columnIndexOfPushToken: Int = getColumnIndexOrThrow(_stmt, "pushToken")
        val _columnIndexOfPushEnv: Int = getColumnIndexOrThrow(_stmt, "pushEnv")
        val _columnIndexOfPushTokenAt: Int = getColumnIndexOrThrow(_stmt, "pushTokenAt")
        val _columnIndexOfDeviceEpoch: Int = getColumnIndexOrThrow(_stmt, "deviceEpoch")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpPubkey: String
          _tmpPubkey = _stmt.getText(_columnIndexOfPubkey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpCapabilityClass: String
          _tmpCapabilityClass = _stmt.getText(_columnIndexOfCapabilityClass)
          val _tmpCapabilityAt: Long
          _tmpCapabilityAt = _stmt.getLong(_columnIndexOfCapabilityAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpKx: String?
          if (_stmt.isNull(_columnIndexOfKx)) {
            _tmpKx = null
          } else {
            _tmpKx = _stmt.getText(_columnIndexOfKx)
          }
          val _tmpPushPlatform: String?
          if (_stmt.isNull(_columnIndexOfPushPlatform)) {
            _tmpPushPlatform = null
          } else {
            _tmpPushPlatform = _stmt.getText(_columnIndexOfPushPlatform)
          }
          val _tmpPushToken: String?
          if (_stmt.isNull(_columnIndexOfPushToken)) {
            _tmpPushToken = null
          } else {
            _tmpPushToken = _stmt.getText(_columnIndexOfPushToken)
          }
          val _tmpPushEnv: String?
          if (_stmt.isNull(_columnIndexOfPushEnv)) {
            _tmpPushEnv = null
          } else {
            _tmpPushEnv = _stmt.getText(_columnIndexOfPushEnv)
          }
          val _tmpPushTokenAt: Long
          _tmpPushTokenAt = _stmt.getLong(_columnIndexOfPushTokenAt)
          val _tmpDeviceEpoch: Long
          _tmpDeviceEpoch = _stmt.getLong(_columnIndexOfDeviceEpoch)
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpDeviceName: String?
          if (_stmt.isNull(_columnIndexOfDeviceName)) {
            _tmpDeviceName = null
          } else {
            _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          }
          _item =
              MemberEntity(_tmpConversationId,_tmpPubkey,_tmpDisplayName,_tmpEmoji,_tmpCapabilityClass,_tmpCapabilityAt,_tmpIsBlocked,_tmpKx,_tmpPushPlatform,_tmpPushToken,_tmpPushEnv,_tmpPushTokenAt,_tmpDeviceEpoch,_tmpPerson,_tmpDeviceName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of devicesOf with the same SQL and mapping. It returns an empty list when no row
   * carries that person.
   */
  public override suspend fun devicesOfOnce(person: String): List<MemberEntity> {
    val _sql: String = "SELECT * FROM members WHERE person = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, person)
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfPubkey: Int = getColumnIndexOrThrow(_stmt, "pubkey")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfCapabilityClass: Int = getColumnIndexOrThrow(_stmt, "capabilityClass")
        val _columnIndexOfCapabilityAt: Int = getColumnIndexOrThrow(_stmt, "capabilityAt")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfKx: Int = getColumnIndexOrThrow(_stmt, "kx")
        val _columnIndexOfPushPlatform: Int = getColumnIndexOrThrow(_stmt, "pushPlatform")
        val _columnIndexOfPushToken: Int = getColumnIndexOrThrow(_stmt, "pushToken")
        val _columnIndexOfPushEnv: Int = getColumnIndexOrThrow(_stmt, "pushEnv")
        val _columnIndexOfPushTokenAt: Int = getColumnIndexOrThrow(_stmt, "pushTokenAt")
        val _columnIndexOfDeviceEpoch: Int = getColumnIndexOrThrow(_stmt, "deviceEpoch")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpPubkey: String
          _tmpPubkey = _stmt.getText(_columnIndexOfPubkey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpCapabilityClass: String
          _tmpCapabilityClass = _stmt.getText(_columnIndexOfCapabilityClass)
          val _tmpCapabilityAt: Long
          _tmpCapabilityAt = _stmt.getLong(_columnIndexOfCapabilityAt)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpKx: String?
          if (_stmt.isNull(_columnIndexOfKx)) {
            _tmpKx = null
          } else {
            _tmpKx = _stmt.getText(_columnIndexOfKx)
          }
          val _tmpPushPlatform: String?
          if (_stmt.isNull(_columnIndexOfPushPlatform)) {
            _tmpPushPlatform = null
          } else {
            _tmpPushPlatform = _stmt.getText(_columnIndexOfPushPlatform)
          }
          val _tmpPushToken: String?
          if (_stmt.isNull(_columnIndexOfPushToken)) {
            _tmpPushToken = null
          } else {
            _tmpPushToken = _stmt.getText(_columnIndexOfPushToken)
          }
          val _tmpPushEnv: String?
          if (_stmt.isNull(_columnIndexOfPushEnv)) {
            _tmpPushEnv = null
          } else {
            _tmpPushEnv = _stmt.getText(_columnIndexOfPushEnv)
          }
          val _tmpPushTokenAt: Long
          _tmpPushTokenAt = _stmt.getLong(_columnIndexOfPushTokenAt)
          val _tmpDeviceEpoch: Long
          _tmpDeviceEpoch = _stmt.getLong(_columnIndexOfDeviceEpoch)
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpDeviceName: String?
          if (_stmt.isNull(_columnIndexOfDeviceName)) {
            _tmpDeviceName = null
          } else {
            _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          }
          _item =
              MemberEntity(_tmpConversationId,_tmpPubkey,_tmpDisplayName,_tmpEmoji,_tmpCapabilityClass,_tmpCapabilityAt,_tmpIsBlocked,_tmpKx,_tmpPushPlatform,_tmpPushToken,_tmpPushEnv,_tmpPushTokenAt,_tmpDeviceEpoch,_tmpPerson,_tmpDeviceName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True if the pubkey is flagged as blocked in at least one conversation, whether setBlocked or
   * blockIn set the flag.
   */
  public override suspend fun isBlockedAnywhere(pubkey: String): Boolean {
    // EXISTS yields exactly one row holding 0 or 1, so the lookup stops at the first match and
    // does not count every blocked row.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM members WHERE pubkey = ? AND isBlocked = 1)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pubkey)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the EXISTS value, as the select list has only that expression. 1 gives
          // true and 0 gives false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Returns false if step() reports no row at all.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one conversation's messages, oldest first. It re-queries on any write to the messages
   * table, including setTrimmed and the delete methods.
   */
  public override fun messages(conversationId: String): Flow<List<MessageEntity>> {
    // Ascending sentAtMillis puts the oldest message first. Messages with the same timestamp have
    // no set relative order.
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY sentAtMillis ASC"
    return createFlow(db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfImageW: Int = getColumnIndexOrThrow(_stmt, "imageW")
        val _columnIndexOfImageH: Int = getColumnIndexOrThrow(_stmt, "imageH")
        val _columnIndexOfImageTrimmed: Int = getColumnIndexOrThrow(_stmt, "imageTrimmed")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpImageW: Int
          // Width and height are read as Long and narrowed with toInt(), which keeps the low 32
          // bits. Values in the normal pixel range pass through unchanged.
          _tmpImageW = _stmt.getLong(_columnIndexOfImageW).toInt()
          val _tmpImageH: Int
          _tmpImageH = _stmt.getLong(_columnIndexOfImageH).toInt()
          val _tmpImageTrimmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfImageTrimmed).toInt()
          _tmpImageTrimmed = _tmp_1 != 0
          _item =
              MessageEntity(_tmpId,_tmpConversationId,_tmpSenderPubkey,_tmpBody,_tmpSentAtMillis,_tmpIsMine,_tmpImageW,_tmpImageH,_tmpImageTrimmed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the messages of one conversation whose sentAtMillis lies in a closed range, oldest
   * first.
   */
  public override suspend fun messagesBetween(
    conversationId: String,
    start: Long,
    end: Long,
  ): List<MessageEntity> {
    // BETWEEN includes both ends. With start 1000 and end 2000, messages at 1000, 1500 and 2000
    // all match; with start greater than end nothing matches.
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND sentAtMillis BETWEEN ? AND ? ORDER BY sentAtMillis ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // Parameters follow the order of the ? marks: conversationId is 1, start is 2, end is 3.
        // Reordering the SQL without updating these indexes would bind the wrong values.
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfImageW: Int = getColumnIndexOrThrow(_stmt, "imageW")
        val _columnIndexOfImageH: Int = getColumnIndexOrThrow(_stmt, "imageH")
        val _columnIndexOfImageTrimmed: Int = getColumnIndexOrThrow(_stmt, "imageTrimmed")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpImageW: Int
          _tmpImageW = _stmt.getLong(_columnIndexOfImageW).toInt()
          val _tmpImageH: Int
          _tmpImageH = _stmt.getLong(_columnIndexOfImageH).toInt()
          val _tmpImageTrimmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfImageTrimmed).toInt()
          _tmpImageTrimmed = _tmp_1 != 0
          _item =
              MessageEntity(_tmpId,_tmpConversationId,_tmpSenderPubkey,_tmpBody,_tmpSentAtMillis,_tmpIsMine,_tmpImageW,_tmpImageH,_tmpImageTrimmed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored JPEG bytes for a message id, or null. The blob is read whole into memory.
   */
  public override suspend fun image(id: String): ByteArray? {
    // Only the jpeg column is selected, so the blob sits at column index 0 and no name lookup is
    // needed.
    val _sql: String = "SELECT jpeg FROM images WHERE messageID = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          // No image row for that id.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Checks by message id whether an envelope row exists. An envelope turned into a tombstone by
   * buryEnvelope still counts, because its row is kept.
   */
  public override suspend fun hasEnvelope(id: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM envelopes WHERE messageID = ?)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists id, time and kind of each envelope in a garden, without the raw payload. The rows come
   * in no set order.
   */
  public override suspend fun held(gardenID: String): List<HeldRow> {
    val _sql: String = "SELECT messageID, sentAtMillis, kind FROM envelopes WHERE gardenID = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        // Indexes are fixed at 0, 1 and 2 because the select list names these three columns in
        // this order; changing the list needs matching changes here.
        val _columnIndexOfMessageID: Int = 0
        val _columnIndexOfSentAtMillis: Int = 1
        val _columnIndexOfKind: Int = 2
        val _result: MutableList<HeldRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HeldRow
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _item = HeldRow(_tmpMessageID,_tmpSentAtMillis,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a garden's envelopes whose kind is in the given list. The SQL is built per call,
   * because the number of ? marks depends on the list size.
   */
  public override suspend fun envelopesOfKinds(gardenID: String, kinds: List<String>):
      List<EnvelopeEntity> {
    // The text is assembled before the connection is taken, and the number of marks written here
    // must equal the number of values bound below.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM envelopes WHERE gardenID = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND kind IN (")
    val _inputSize: Int = kinds.size
    // appendPlaceholders writes one ? per element, separated by commas. For two kinds the SQL ends
    // in "kind IN (?,?)". With an empty list it ends in "IN ()", which SQLite accepts and which
    // matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        // gardenID takes index 1, so the kinds start at index 2; two kinds fill indexes 2 and 3.
        _argIndex = 2
        for (_item: String in kinds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item_1 =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a garden's envelopes that match both a kind list and a sender list, oldest first. The
   * senders come before the kinds in the signature, but they are bound after them.
   */
  public override suspend fun envelopesFromSenders(
    gardenID: String,
    senders: List<String>,
    kinds: List<String>,
  ): List<EnvelopeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM envelopes WHERE gardenID = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND kind IN (")
    // The kind marks are written first in the SQL, so their count sets where the sender marks
    // begin.
    val _inputSize: Int = kinds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND senderPubkey IN (")
    val _inputSize_1: Int = senders.size
    // The sender marks follow. With 2 kinds and 3 senders there are 1 + 2 + 3 = 6 parameters in
    // total.
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(") ORDER BY sentAtMillis ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        _argIndex = 2
        // Kinds are bound from index 2. With 2 kinds they use indexes 2 and 3, and the loop leaves
        // the index at 4.
        for (_item: String in kinds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // sender placeholders follow the kind placeholders
        _argIndex = 2 + _inputSize
        // The starting index is worked out again from the kinds count rather than carried over
        // from the loop. With 2 kinds, senders take 4, 5 and 6.
        for (_item_1: String in senders) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item_2 =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches envelopes by a list of message ids. The result follows the table's order, not the
   * order of the ids passed in, and ids with no row are simply missing from it.
   */
  public override suspend fun envelopes(ids: List<String>): List<EnvelopeEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM envelopes WHERE messageID IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The ids start at index 1 because this query has no fixed parameter ahead of them.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item_1 =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact-match form of the envelope queries: one garden, one sender, one kind, no ordering. The
   * three values are bound at indexes 1, 2 and 3, in the order their ? marks appear in the SQL.
   */
  public override suspend fun envelopesFrom(
    gardenID: String,
    sender: String,
    kind: String,
  ): List<EnvelopeEntity> {
    val _sql: String = "SELECT * FROM envelopes WHERE gardenID = ? AND senderPubkey = ? AND kind = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns this device's current sender key for a garden, or null. After retireMyKeys runs for
   * that garden it returns null until a key with isCurrent set is upserted.
   */
  public override suspend fun currentKey(gardenID: String): SenderKeyEntity? {
    // Both flags must be 1. LIMIT 1 caps the result at one row; if several rows qualify, which one
    // comes back is not set by the query.
    val _sql: String = "SELECT * FROM senderKeys WHERE gardenID = ? AND isMine = 1 AND isCurrent = 1 LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfKeyID: Int = getColumnIndexOrThrow(_stmt, "keyID")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfNextN: Int = getColumnIndexOrThrow(_stmt, "nextN")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _result: SenderKeyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpKeyID: String
          _tmpKeyID = _stmt.getText(_columnIndexOfKeyID)
          val _tmpSecret: ByteArray
          // secret is read as a blob without a null check, since the entity declares it non-null.
          // The entity holds the bytes getBlob returns.
          _tmpSecret = _stmt.getBlob(_columnIndexOfSecret)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpNextN: Int
          // nextN is stored as an integer and narrowed to Int with toInt().
          _tmpNextN = _stmt.getLong(_columnIndexOfNextN).toInt()
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          _result =
              SenderKeyEntity(_tmpId,_tmpGardenID,_tmpSenderPubkey,_tmpKeyID,_tmpSecret,_tmpCreatedAt,_tmpIsMine,_tmpNextN,_tmpIsCurrent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches a sender key by its id column, whoever owns it and whether or not it is current. It
   * returns null when the id is absent.
   */
  public override suspend fun senderKey(id: String): SenderKeyEntity? {
    val _sql: String = "SELECT * FROM senderKeys WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfKeyID: Int = getColumnIndexOrThrow(_stmt, "keyID")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfNextN: Int = getColumnIndexOrThrow(_stmt, "nextN")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _result: SenderKeyEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpKeyID: String
          _tmpKeyID = _stmt.getText(_columnIndexOfKeyID)
          val _tmpSecret: ByteArray
          _tmpSecret = _stmt.getBlob(_columnIndexOfSecret)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpNextN: Int
          _tmpNextN = _stmt.getLong(_columnIndexOfNextN).toInt()
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          _result =
              SenderKeyEntity(_tmpId,_tmpGardenID,_tmpSenderPubkey,_tmpKeyID,_tmpSecret,_tmpCreatedAt,_tmpIsMine,_tmpNextN,_tmpIsCurrent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every envelope whose kind is 'tombstone', across all gardens. These are the rows that
   * buryEnvelope changes.
   */
  public override suspend fun tombstones(): List<EnvelopeEntity> {
    // The kind is a literal in the SQL and must match exactly the text buryEnvelope writes.
    val _sql: String = "SELECT * FROM envelopes WHERE kind = 'tombstone'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every message in every conversation, oldest first, into one list in memory. Cost grows
   * with the whole table.
   */
  public override suspend fun allMessages(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages ORDER BY sentAtMillis ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfImageW: Int = getColumnIndexOrThrow(_stmt, "imageW")
        val _columnIndexOfImageH: Int = getColumnIndexOrThrow(_stmt, "imageH")
        val _columnIndexOfImageTrimmed: Int = getColumnIndexOrThrow(_stmt, "imageTrimmed")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpImageW: Int
          _tmpImageW = _stmt.getLong(_columnIndexOfImageW).toInt()
          val _tmpImageH: Int
          _tmpImageH = _stmt.getLong(_columnIndexOfImageH).toInt()
          val _tmpImageTrimmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfImageTrimmed).toInt()
          _tmpImageTrimmed = _tmp_1 != 0
          _item =
              MessageEntity(_tmpId,_tmpConversationId,_tmpSenderPubkey,_tmpBody,_tmpSentAtMillis,_tmpIsMine,_tmpImageW,_tmpImageH,_tmpImageTrimmed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by id with the same column mapping as messages(); it gives null when no
   * row matches.
   */
  public override suspend fun message(id: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfImageW: Int = getColumnIndexOrThrow(_stmt, "imageW")
        val _columnIndexOfImageH: Int = getColumnIndexOrThrow(_stmt, "imageH")
        val _columnIndexOfImageTrimmed: Int = getColumnIndexOrThrow(_stmt, "imageTrimmed")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpImageW: Int
          _tmpImageW = _stmt.getLong(_columnIndexOfImageW).toInt()
          val _tmpImageH: Int
          _tmpImageH = _stmt.getLong(_columnIndexOfImageH).toInt()
          val _tmpImageTrimmed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfImageTrimmed).toInt()
          _tmpImageTrimmed = _tmp_1 != 0
          _result =
              MessageEntity(_tmpId,_tmpConversationId,_tmpSenderPubkey,_tmpBody,_tmpSentAtMillis,_tmpIsMine,_tmpImageW,_tmpImageH,_tmpImageTrimmed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists each image's message id and the size of its stored blob, without loading the JPEG bytes
   * themselves.
   */
  public override suspend fun imageSizes(): List<ImageSize> {
    // length() on a blob returns its size in bytes. The aliases id and bytes are the names that
    // ImageSize's fields take their values from.
    val _sql: String = "SELECT messageID AS id, length(jpeg) AS bytes FROM images"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The indexes are fixed because the select list names exactly two columns, in this order.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfBytes: Int = 1
        val _result: MutableList<ImageSize> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageSize
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          _item = ImageSize(_tmpId,_tmpBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a garden's envelopes in a fully determined order, so repeated calls over the same rows
   * give the same sequence.
   */
  public override suspend fun envelopesOfGarden(gardenID: String): List<EnvelopeEntity> {
    // messageID is the tie-break for equal sentAtMillis. Two envelopes both at time 500 with ids
    // "a" and "b" always come out a, then b.
    val _sql: String = "SELECT * FROM envelopes WHERE gardenID = ? ORDER BY sentAtMillis ASC, messageID ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gardenID)
        val _columnIndexOfMessageID: Int = getColumnIndexOrThrow(_stmt, "messageID")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfSentAtMillis: Int = getColumnIndexOrThrow(_stmt, "sentAtMillis")
        val _columnIndexOfRaw: Int = getColumnIndexOrThrow(_stmt, "raw")
        val _result: MutableList<EnvelopeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnvelopeEntity
          val _tmpMessageID: String
          _tmpMessageID = _stmt.getText(_columnIndexOfMessageID)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpSentAtMillis: Long
          _tmpSentAtMillis = _stmt.getLong(_columnIndexOfSentAtMillis)
          val _tmpRaw: String
          _tmpRaw = _stmt.getText(_columnIndexOfRaw)
          _item =
              EnvelopeEntity(_tmpMessageID,_tmpGardenID,_tmpKind,_tmpSenderPubkey,_tmpSentAtMillis,_tmpRaw)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every sender key of every garden, each with its secret bytes, into one list.
   */
  public override suspend fun senderKeysOnce(): List<SenderKeyEntity> {
    val _sql: String = "SELECT * FROM senderKeys"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGardenID: Int = getColumnIndexOrThrow(_stmt, "gardenID")
        val _columnIndexOfSenderPubkey: Int = getColumnIndexOrThrow(_stmt, "senderPubkey")
        val _columnIndexOfKeyID: Int = getColumnIndexOrThrow(_stmt, "keyID")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _columnIndexOfNextN: Int = getColumnIndexOrThrow(_stmt, "nextN")
        val _columnIndexOfIsCurrent: Int = getColumnIndexOrThrow(_stmt, "isCurrent")
        val _result: MutableList<SenderKeyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SenderKeyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGardenID: String
          _tmpGardenID = _stmt.getText(_columnIndexOfGardenID)
          val _tmpSenderPubkey: String
          _tmpSenderPubkey = _stmt.getText(_columnIndexOfSenderPubkey)
          val _tmpKeyID: String
          _tmpKeyID = _stmt.getText(_columnIndexOfKeyID)
          val _tmpSecret: ByteArray
          _tmpSecret = _stmt.getBlob(_columnIndexOfSecret)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          _tmpIsMine = _tmp != 0
          val _tmpNextN: Int
          _tmpNextN = _stmt.getLong(_columnIndexOfNextN).toInt()
          val _tmpIsCurrent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCurrent).toInt()
          _tmpIsCurrent = _tmp_1 != 0
          _item =
              SenderKeyEntity(_tmpId,_tmpGardenID,_tmpSenderPubkey,_tmpKeyID,_tmpSecret,_tmpCreatedAt,_tmpIsMine,_tmpNextN,_tmpIsCurrent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest sentAtMillis in one conversation, or null when the conversation has no
   * messages.
   */
  public override suspend fun lastMessageAt(conversationId: String): Long? {
    // MAX over zero rows still returns one row, holding NULL, so an empty conversation reaches the
    // isNull branch rather than the no-row branch.
    val _sql: String = "SELECT MAX(sentAtMillis) FROM messages WHERE conversationId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all messages across every conversation.
   */
  public override suspend fun messageCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // COUNT(*) always returns one row. The Long is narrowed to Int, which keeps the count
          // exact up to Int.MAX_VALUE.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same EXISTS pattern as hasEnvelope, keyed on the messages table id.
   */
  public override suspend fun hasMessage(id: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM messages WHERE id = ?)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every carried frame, in no set order.
   */
  public override suspend fun carried(): List<CarriedEntity> {
    val _sql: String = "SELECT * FROM carried"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
        val _result: MutableList<CarriedEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CarriedEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpFrame: String
          _tmpFrame = _stmt.getText(_columnIndexOfFrame)
          _item = CarriedEntity(_tmpId,_tmpEpoch,_tmpFrame)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts carried rows with the same single-row COUNT pattern as messageCount.
   */
  public override suspend fun carriedCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM carried"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets lastActivityAt to the given time with no check against the stored value, so an earlier
   * time moves the conversation down the list that conversations() sorts.
   */
  public override suspend fun touchConversation(id: String, at: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET lastActivityAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // A single step() runs the UPDATE. Its Boolean result is not needed, and an id with no row
      // leaves the table as it was.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only the conversation row. Members, messages, images, envelopes and sender keys each
   * have their own delete method, and each call is its own transaction, so a sequence of them is
   * not atomic as a whole.
   */
  public override suspend fun deleteConversation(id: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one member row, matched on both conversationId and pubkey, so the same pubkey in other
   * conversations stays.
   */
  public override suspend fun deleteMember(conversationId: String, pubkey: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM members WHERE conversationId = ? AND pubkey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindText(_argIndex, pubkey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every member row of one conversation in a single statement.
   */
  public override suspend fun deleteMembers(conversationId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM members WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets or clears the blocked flag on every row with this pubkey, in all conversations at once.
   * blockIn, by contrast, touches one conversation and can only set the flag.
   */
  public override suspend fun setBlocked(pubkey: String, blocked: Boolean): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE members SET isBlocked = ? WHERE pubkey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The Boolean is stored as 1 or 0, which is the value that isBlockedAnywhere's "isBlocked =
      // 1" test looks for.
      val _tmp: Int = if (blocked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, pubkey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes a member's capability only when the new timestamp is at least the stored one, so an
   * older update arriving late is dropped.
   */
  public override suspend fun setCapability(
    conversationId: String,
    pubkey: String,
    capability: String,
    at: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE members SET capabilityClass = ?, capabilityAt = ? WHERE conversationId = ? AND pubkey = ? AND capabilityAt <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, capability)
      _argIndex = 2
      _stmt.bindLong(_argIndex, at)
      _argIndex = 3
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 4
      _stmt.bindText(_argIndex, pubkey)
      _argIndex = 5
      // at is bound twice, as the new capabilityAt and as the bound in the WHERE clause. With a
      // stored capabilityAt of 100, at 90 changes nothing, while at 100 or 120 writes.
      _stmt.bindLong(_argIndex, at)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all messages of a conversation. The images table is cleared separately through
   * deleteImages.
   */
  public override suspend fun deleteMessages(conversationId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes image rows by their conversationId column. deleteImagesByID removes them by message id
   * instead.
   */
  public override suspend fun deleteImages(conversationId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM images WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets membership and pendingJson together in one statement, so a reader never sees one updated
   * without the other.
   */
  public override suspend fun setMembership(
    id: String,
    membership: String,
    pendingJson: String?,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET membership = ?, pendingJson = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, membership)
      _argIndex = 2
      // A null pendingJson is bound as SQL NULL, so conversations() and conversation() read it
      // back as null.
      if (pendingJson == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, pendingJson)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Updates name and emoji in one statement. The other columns keep their values.
   */
  public override suspend fun renameConversation(
    id: String,
    name: String,
    emoji: String,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET name = ?, emoji = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, emoji)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the ids argument as one text value in declinedJoinIDs, replacing whatever was there.
   * Any format inside it is the caller's to keep.
   */
  public override suspend fun setDeclined(id: String, ids: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET declinedJoinIDs = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ids)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all envelopes of a garden, tombstones included, so tombstones() no longer returns
   * them.
   */
  public override suspend fun deleteEnvelopes(gardenID: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM envelopes WHERE gardenID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gardenID)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears isCurrent on every key of this device in the garden and leaves other senders' keys
   * alone. The key rows are kept, so senderKey(id) still finds them.
   */
  public override suspend fun retireMyKeys(gardenID: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE senderKeys SET isCurrent = 0 WHERE gardenID = ? AND isMine = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gardenID)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every sender key of the garden, whoever owns it, including keys already retired.
   */
  public override suspend fun deleteSenderKeys(gardenID: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM senderKeys WHERE gardenID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gardenID)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the flag as 1 or 0, which conversations() reads back through its non-zero test.
   */
  public override suspend fun setNeedsKeyRotation(id: String, value: Boolean): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET needsKeyRotation = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (value) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * A null value binds SQL NULL, so pushTokenSent reads back as null.
   */
  public override suspend fun setPushTokenSent(id: String, value: String?): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET pushTokenSent = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (value == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, value)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears platform and token on every member row whose token is in the list, in any conversation.
   * pushEnv and pushTokenAt stay as they were.
   */
  public override suspend fun forgetPushTokens(tokens: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // The IN list is filled with one ? per token. With an empty list the statement ends in "IN ()"
    // and changes no row.
    _stringBuilder.append("UPDATE members SET pushPlatform = NULL, pushToken = NULL WHERE pushToken IN (")
    val _inputSize: Int = tokens.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in tokens) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Turns an envelope into a tombstone in place: its kind is set to 'tombstone' and its raw
   * payload is cleared. The row and its messageID remain.
   */
  public override suspend fun buryEnvelope(id: String): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE envelopes SET kind = 'tombstone', raw = '' WHERE messageID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // Computed after step() on the same connection, so it counts the rows this UPDATE changed.
      // That is 0 when no envelope has the id, which lets the caller see whether anything was
      // buried.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the stored JPEG for a message id. If no image row exists nothing is written,
   * because this is an UPDATE and not an insert.
   */
  public override suspend fun replaceImage(id: String, jpeg: ByteArray): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE images SET jpeg = ? WHERE messageID = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindBlob(_argIndex, jpeg)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the trimmed flag on the message row as 1 or 0. It does not touch the images table;
   * replaceImage changes the bytes themselves.
   */
  public override suspend fun setTrimmed(id: String, trimmed: Boolean): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET imageTrimmed = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (trimmed) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the listed messages in one statement with a ? per id. Ids with no row are ignored.
   */
  public override suspend fun deleteMessagesByID(ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes image rows keyed by messageID, with the same placeholder building as
   * deleteMessagesByID.
   */
  public override suspend fun deleteImagesByID(ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM images WHERE messageID IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the conversation's keepFullPhotos flag as 1 or 0.
   */
  public override suspend fun setKeepFullPhotos(id: String, keep: Boolean): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET keepFullPhotos = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (keep) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the blocked flag for one member in one conversation. Because it only ever writes 1,
   * clearing a block takes setBlocked with false, which clears it in every conversation.
   */
  public override suspend fun blockIn(conversationId: String, pubkey: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE members SET isBlocked = 1 WHERE conversationId = ? AND pubkey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 2
      _stmt.bindText(_argIndex, pubkey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes carried frames whose epoch is strictly less than oldest. A frame exactly at oldest is
   * kept.
   */
  public override suspend fun deleteCarriedBefore(oldest: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM carried WHERE epoch < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, oldest)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The subquery picks the n rows with the smallest epoch, and the outer DELETE removes them by
   * id. With n of 0 nothing goes. Among rows with equal epochs, which ones fall inside the limit
   * is not set by the query.
   */
  public override suspend fun deleteOldestCarried(n: Int): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM carried WHERE id IN (SELECT id FROM carried ORDER BY epoch ASC LIMIT ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, n.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room reads this list to learn which type converters the DAO needs.
   */
  public companion object {
    /**
     * Empty, because every column maps directly to String, Long, Int, Boolean or ByteArray.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
