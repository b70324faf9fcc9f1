/*
 * Stores one image row, with the jpeg bytes bound as a blob; insert-or-ignore means a row that
 * clashes with an existing one is dropped, not replaced.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ImageInsertAdapter internal constructor() : EntityInsertAdapter<ImageEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `images` (`messageID`,`conversationId`,`jpeg`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ImageEntity) {
    statement.bindText(1, entity.messageID)
    statement.bindText(2, entity.conversationId)
    statement.bindBlob(3, entity.jpeg)
  }
}
