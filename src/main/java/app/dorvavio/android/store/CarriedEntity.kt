package app.dorvavio.android.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A message we carry for other garden members. [frame] is the stored frame, kept verbatim;
 * [epoch] is indexed for ordering.
 */
@Entity(tableName = "carried", indices = [Index("epoch")])
data class CarriedEntity(
    @PrimaryKey val id: String,
    val epoch: Long,
    val frame: String,
)
