/*
 * Room table holding opening and closing times for each ATM and day. The composite key allows one
 * row per pair, and rows are deleted along with their parent ATM.
 */
package app.storage.atmhours

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import lt.lanlelin.luminor.storage.atm.AtmEntity

@Entity(
    tableName = "atm_opening_hours",
    primaryKeys = ["atm", "day"],
    foreignKeys = [ForeignKey(
        entity = AtmEntity::class,
        parentColumns = ["id"],
        childColumns = ["atm"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class AtmOpeningHoursEntity(
    @ColumnInfo(index = true) val atm: String,
    @ColumnInfo(index = true) val day: String,
    val open: String,
    val close: String
)
