/*
 * Room converter that stores BranchType as its enum name and reads the name back.
 */
package lt.lanlelin.luminor.storage.branch

import androidx.room.TypeConverter
import branch.BranchType

object BranchTypeConverter {

  @JvmStatic
  @TypeConverter
  fun fromBranchType(value: BranchType): String {
    return value.name
  }

  // Unknown names fall back to a regular branch
  @JvmStatic
  @TypeConverter
  fun toBranchType(value: String): BranchType {
    // Matching is exact and case-sensitive, so a name that differs only in case also becomes
    // Branch.
    return BranchType.entries.firstOrNull { it.name == value } ?: BranchType.Branch
  }
}
