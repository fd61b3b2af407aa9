/*
 * Room database whose only table holds saved mod ids; its DAO gives access to those rows.
 */
package deco.craftiee.mmodd55.datastorage.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [(ModDatabaseEntity::class)],
    version = 1,
    exportSchema = false

)
abstract class ModsDatabaseClass : RoomDatabase() {
    abstract fun getSavedModsDao(): ModsSavedDao
}
