/*
 * Room row for the branch table, keyed by the string id; BranchType needs a type converter to be
 * stored.
 */
package lt.lanlelin.luminor.storage.branch

import androidx.room.Entity
import androidx.room.PrimaryKey
import branch.BranchType

@Entity(tableName = "branch")
data class BranchEntity(
  @PrimaryKey
  val id: String,
  val label: String,
  val type: BranchType,
  val city: String,
  val postCode: String,
  val address: String,
  val phone: String,
  val latitude: Double,
  val longitude: Double
)
