package app.dorvavio.android.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// A message row, keyed by `id` and indexed by conversationId.
@Entity(tableName = "messages", indices = [Index("conversationId")])
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderPubkey: String,
    val body: String,
    val sentAtMillis: Long,
    val isMine: Boolean,
    // Photo attachment dimensions; imageW > 0 marks the message as an image.
    @ColumnInfo(defaultValue = "0") val imageW: Int = 0,
    @ColumnInfo(defaultValue = "0") val imageH: Int = 0,
    @ColumnInfo(defaultValue = "0") val imageTrimmed: Boolean = false,
) {
    val isImage: Boolean get() = imageW > 0

    // Transcript form: images are shown as "[photo]", followed by the body if there is one.
    val transcriptText: String
        get() = when {
            !isImage -> body
            body.isEmpty() -> "[photo]"
            else -> "[photo] $body"
        }
}
