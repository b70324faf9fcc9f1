/*
 * Writes one envelope row, binding the six columns in the order the query names them. sentAtMillis
 * goes in as an integer, and an envelope that clashes with an existing row is silently skipped.
 */
package app.dorvavio.android.store

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class EnvelopeInsertAdapter internal constructor() : EntityInsertAdapter<EnvelopeEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `envelopes` (`messageID`,`gardenID`,`kind`,`senderPubkey`,`sentAtMillis`,`raw`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EnvelopeEntity) {
    statement.bindText(1, entity.messageID)
    statement.bindText(2, entity.gardenID)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.senderPubkey)
    statement.bindLong(5, entity.sentAtMillis)
    statement.bindText(6, entity.raw)
  }
}
