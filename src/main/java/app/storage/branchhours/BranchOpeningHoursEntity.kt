/*
 * Room table holding opening and closing times for each branch and day. The composite key allows
 * one row per pair, and rows are deleted along with their parent branch.
 */
package app.storage.branchhours

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import lt.lanlelin.luminor.storage.branch.BranchEntity

@Entity(
    tableName = "branch_opening_hours",
    primaryKeys = ["branch", "day"],
    foreignKeys = [ForeignKey(
        entity = BranchEntity::class,
        parentColumns = ["id"],
        childColumns = ["branch"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class BranchOpeningHoursEntity(
    @ColumnInfo(index = true) val branch: String,
    @ColumnInfo(index = true) val day: String,
    val open: String,
    val close: String
)
