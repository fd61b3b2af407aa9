/*
 * Room DAO that reads, inserts and deletes saved mod ids; every call suspends, so it must run from
 * a coroutine.
 */
package deco.craftiee.mmodd55.datastorage.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ModsSavedDao {
    @Query("SELECT * FROM ModDatabaseEntity")
    suspend fun getSavedMods(): List<ModDatabaseEntity>

    /**
     * REPLACE means re-adding an id already stored overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addOneModToFaves(savedMod: ModDatabaseEntity)

    /**
     * Room finds the row to delete by its primary key, the id.
     */
    @Delete
    suspend fun deleteOneMode(savedMod: ModDatabaseEntity)
}
