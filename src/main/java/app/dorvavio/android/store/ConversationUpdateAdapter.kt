/*
 * Builds the statement that rewrites every column of one conversation row, found by its id. bind
 * fills the thirteen SET placeholders in column order, then a fourteenth for the WHERE clause. An
 * entity whose id matches no row changes nothing.
 */
package app.dorvavio.android.store

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class ConversationUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `conversations` SET `id` = ?,`name` = ?,`emoji` = ?,`lastActivityAt` = ?,`needsKeyRotation` = ?,`pushTokenSent` = ?,`ownerPubkey` = ?,`salt` = ?,`inviterPubkey` = ?,`membership` = ?,`pendingJson` = ?,`declinedJoinIDs` = ?,`keepFullPhotos` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.emoji)
    statement.bindLong(4, entity.lastActivityAt)
    // needsKeyRotation and keepFullPhotos go in as 1 or 0, matching how the insert adapter writes
    // them.
    statement.bindLong(5, if (entity.needsKeyRotation) 1L else 0L)
    val pushTokenSent = entity.pushTokenSent
    if (pushTokenSent == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, pushTokenSent)
    }
    val ownerPubkey = entity.ownerPubkey
    if (ownerPubkey == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, ownerPubkey)
    }
    val salt = entity.salt
    if (salt == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, salt)
    }
    val inviterPubkey = entity.inviterPubkey
    if (inviterPubkey == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, inviterPubkey)
    }
    statement.bindText(10, entity.membership)
    val pendingJson = entity.pendingJson
    if (pendingJson == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, pendingJson)
    }
    statement.bindText(12, entity.declinedJoinIDs)
    statement.bindLong(13, if (entity.keepFullPhotos) 1L else 0L)
    // The id is bound twice, at 1 and here at 14. Both come from the same entity, so the SET
    // writes the id back to its own value and only the other columns change.
    statement.bindText(14, entity.id)
  }
}
