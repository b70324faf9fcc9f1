/*
 * Rewrites every column of one member row, located by the pair conversationId and pubkey rather
 * than a single id. bind fills fifteen SET placeholders in column order, then two more for the
 * WHERE clause. An entity whose pair matches no row changes nothing.
 */
package app.dorvavio.android.store

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class MemberUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<MemberEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `members` SET `conversationId` = ?,`pubkey` = ?,`displayName` = ?,`emoji` = ?,`capabilityClass` = ?,`capabilityAt` = ?,`isBlocked` = ?,`kx` = ?,`pushPlatform` = ?,`pushToken` = ?,`pushEnv` = ?,`pushTokenAt` = ?,`deviceEpoch` = ?,`person` = ?,`deviceName` = ? WHERE `conversationId` = ? AND `pubkey` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MemberEntity) {
    statement.bindText(1, entity.conversationId)
    statement.bindText(2, entity.pubkey)
    statement.bindText(3, entity.displayName)
    statement.bindText(4, entity.emoji)
    statement.bindText(5, entity.capabilityClass)
    statement.bindLong(6, entity.capabilityAt)
    // isBlocked goes in as 1 or 0, as in the insert adapter.
    statement.bindLong(7, if (entity.isBlocked) 1L else 0L)
    val kx = entity.kx
    // Optional fields that are null are bound as SQL NULL, so an update can clear a stored value.
    if (kx == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, kx)
    }
    val pushPlatform = entity.pushPlatform
    if (pushPlatform == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, pushPlatform)
    }
    val pushToken = entity.pushToken
    if (pushToken == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, pushToken)
    }
    val pushEnv = entity.pushEnv
    if (pushEnv == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, pushEnv)
    }
    statement.bindLong(12, entity.pushTokenAt)
    statement.bindLong(13, entity.deviceEpoch)
    val person = entity.person
    if (person == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, person)
    }
    val deviceName = entity.deviceName
    if (deviceName == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, deviceName)
    }
    // The key pair is bound again at 16 and 17 from the same entity. The SET therefore writes
    // conversationId and pubkey back unchanged, and only the other columns move.
    statement.bindText(16, entity.conversationId)
    statement.bindText(17, entity.pubkey)
  }
}
