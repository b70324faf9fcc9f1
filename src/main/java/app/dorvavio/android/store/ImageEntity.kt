package app.dorvavio.android.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The image payload of a message, kept in its own table keyed by message id.
 */
@Entity(tableName = "images", indices = [Index("conversationId")])
class ImageEntity(
    @PrimaryKey val messageID: String,
    val conversationId: String,
    val jpeg: ByteArray,
)
