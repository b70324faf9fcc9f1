/*
 * Inserts one sender-key row with the secret bound as a blob. This is a plain INSERT, so a clash
 * with an existing key row fails the statement instead of being skipped.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SenderKeyInsertAdapter internal constructor() : EntityInsertAdapter<SenderKeyEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `senderKeys` (`id`,`gardenID`,`senderPubkey`,`keyID`,`secret`,`createdAt`,`isMine`,`nextN`,`isCurrent`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SenderKeyEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gardenID)
    statement.bindText(3, entity.senderPubkey)
    statement.bindText(4, entity.keyID)
    statement.bindBlob(5, entity.secret)
    statement.bindLong(6, entity.createdAt)
    statement.bindLong(7, if (entity.isMine) 1L else 0L)
    // nextN is widened to Long; isMine and isCurrent are stored as 1 or 0.
    statement.bindLong(8, entity.nextN.toLong())
    statement.bindLong(9, if (entity.isCurrent) 1L else 0L)
  }
}
