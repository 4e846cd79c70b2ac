/*
 * Room DAO for branches and their opening hours. Reads join the two tables and group the hours
 * rows under their branch row as map entries. Writes go through insertBranchWithOpeningHours,
 * which deletes and then re-inserts a branch inside one transaction.
 */
package lt.lanlelin.luminor.storage.branch

import androidx.room.Dao
import androidx.room.Update
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.storage.branchhours.BranchOpeningHoursEntity

@Dao
interface BranchDao {

  /**
   * An inner join, so a branch with no opening-hours rows is left out of the map entirely.
   */
  @Query("SELECT * FROM branch " +
      "JOIN branch_opening_hours ON branch.id = branch_opening_hours.branch"
  )
  fun getAllBranchesWithOpeningHours(): Map<BranchEntity, List<BranchOpeningHoursEntity>>

  @Query("SELECT * FROM branch " +
      "JOIN branch_opening_hours ON branch.id = branch_opening_hours.branch " +
      "WHERE id = :id"
  )
  /**
   * id is the branch primary key, so the map holds at most one entry.
   */
  fun getBranchesWithOpeningHours(id: String): Map<BranchEntity, List<BranchOpeningHoursEntity>>

  @Query("DELETE FROM branch WHERE id = :id")
  fun deleteById(id: String)

  /**
   * The delete and all inserts commit or roll back as one unit.
   */
  @Transaction
  fun insertBranchWithOpeningHours(
    value: BranchEntity,
    opening: List<BranchOpeningHoursEntity>
  ) {
    // Deleting first lets the IGNORE inserts below store the new row instead of skipping it
    // because the id already exists.
    deleteById(value.id)
    insertBranch(value)
    opening.forEach { insertOpeningHours(it) }
  }

  @Query("DELETE FROM branch")
  fun deleteAll()

  /**
   * With IGNORE, a conflicting row is skipped and the returned row id is -1.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  fun insertBranch(value: BranchEntity): Long

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  fun insertOpeningHours(opening: BranchOpeningHoursEntity): Long

  @Update
  fun updateBranch(value: BranchEntity)

}
