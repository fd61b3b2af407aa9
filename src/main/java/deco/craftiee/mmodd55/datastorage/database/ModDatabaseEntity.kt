/*
 * Room table row that records one saved mod by its string id.
 */
package deco.craftiee.mmodd55.datastorage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["id"])
data class ModDatabaseEntity(
    @ColumnInfo(name="id") val id: String
)
