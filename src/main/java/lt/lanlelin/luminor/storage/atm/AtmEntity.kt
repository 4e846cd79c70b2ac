/*
 * Room row for one ATM in the atm table, keyed by a string id, with opening hours stored apart.
 */
package lt.lanlelin.luminor.storage.atm

import androidx.room.Entity
import androidx.room.PrimaryKey
import atm.AtmType

@Entity(tableName = "atm")
data class AtmEntity(
    @PrimaryKey val id: String,
    val label: String,
    val type: AtmType,
    val city: String,
    val address: String,
    val latitude: Double,
    val longitude: Double
)
