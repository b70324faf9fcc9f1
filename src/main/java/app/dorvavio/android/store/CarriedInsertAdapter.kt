/*
 * Builds and binds the statement that adds one carried row, with epoch stored as an integer; a row
 * that breaks a uniqueness constraint is skipped without error.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CarriedInsertAdapter internal constructor() : EntityInsertAdapter<CarriedEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `carried` (`id`,`epoch`,`frame`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CarriedEntity) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.epoch)
    statement.bindText(3, entity.frame)
  }
}
