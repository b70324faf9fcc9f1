/*
 * Adds one message row; with insert-or-ignore, a message that clashes with an existing row is
 * skipped and the stored row is kept.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class MessageInsertAdapter internal constructor() : EntityInsertAdapter<MessageEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `messages` (`id`,`conversationId`,`senderPubkey`,`body`,`sentAtMillis`,`isMine`,`imageW`,`imageH`,`imageTrimmed`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.conversationId)
    statement.bindText(3, entity.senderPubkey)
    statement.bindText(4, entity.body)
    statement.bindLong(5, entity.sentAtMillis)
    statement.bindLong(6, if (entity.isMine) 1L else 0L)
    // imageW and imageH are widened to Long for binding, and isMine and imageTrimmed go in as 1 or
    // 0.
    statement.bindLong(7, entity.imageW.toLong())
    statement.bindLong(8, entity.imageH.toLong())
    statement.bindLong(9, if (entity.imageTrimmed) 1L else 0L)
  }
}
