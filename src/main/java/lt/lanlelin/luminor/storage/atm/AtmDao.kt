/*
 * Room access to the atm table and its atm_opening_hours rows. Inserts skip rows whose key already
 * exists, reads join each ATM to its hour rows and group them by ATM, and one transactional method
 * rewrites an ATM together with its hours.
 */
package lt.lanlelin.luminor.storage.atm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.storage.atmhours.AtmOpeningHoursEntity

@Dao
interface AtmDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(atm: AtmEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOpeningHours(opening: AtmOpeningHoursEntity): Long

    /**
     * Inner join, so an ATM with no opening-hours rows is not returned; Room groups the joined
     * rows into one list per AtmEntity key.
     */
    @Query("SELECT * FROM atm JOIN atm_opening_hours ON atm.id = atm_opening_hours.atm")
    fun findAllWithOpeningHours(): Map<AtmEntity, List<AtmOpeningHoursEntity>>

    @Query("SELECT * FROM atm JOIN atm_opening_hours ON atm.id = atm_opening_hours.atm WHERE id = :id")
    fun findWithOpeningHoursById(id: String): Map<AtmEntity, List<AtmOpeningHoursEntity>>

    @Update
    fun update(atm: AtmEntity)

    @Query("DELETE FROM atm WHERE id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM atm")
    fun deleteAll()

    // Replaces any stored entry with the same id.
    @Transaction
    fun insertWithOpeningHours(atm: AtmEntity, opening: List<AtmOpeningHoursEntity>) {
        // The old row is deleted first because the IGNORE strategy in insert would otherwise keep
        // it.
        deleteById(atm.id)
        insert(atm)
        opening.forEach {
            insertOpeningHours(it)
        }
    }
}
