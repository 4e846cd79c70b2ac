/*
 * Converts in both directions between a stored branch row with its opening-hours rows and the
 * domain Branch. Reading builds an OpeningHours from the hours rows. Writing returns the branch
 * row and its hours rows as a pair, so the DAO can save both together.
 */
package lt.lanlelin.luminor.storage.branch

import branch.Branch
import app.storage.branchhours.BranchOpeningHoursEntity
import app.storage.branchhours.toEntity
import app.storage.branchhours.toOpeningHours
import lt.lanlelin.luminor.time.OpeningHours

fun BranchEntity.toBranch(value: List<BranchOpeningHoursEntity>): Branch {
  val id = this.id
  val label = this.label
  val type = this.type
  val city = this.city
  val postCode = this.postCode
  val address = this.address
  val phone = this.phone
  val latitude = this.latitude
  val longitude = this.longitude

  // Each hours row becomes one entry, in list order; an empty list still yields an OpeningHours,
  // just with no days.
  val openingList = value.map { it.toOpeningHours() }
  val openingHours = OpeningHours(openingList)

  return Branch(
      id = id,
      label = label,
      type = type,
      city = city,
      postCode = postCode,
      address = address,
      phone = phone,
      latitude = latitude,
      longitude = longitude,
      openingHours = openingHours
  )
}

fun Branch.toEntityWithHours(): Pair<BranchEntity, List<BranchOpeningHoursEntity>> {
  val branch = BranchEntity(
      id = id,
      label = label,
      type = type,
      city = city,
      postCode = postCode,
      address = address,
      phone = phone,
      latitude = latitude,
      longitude = longitude
  )
  // Every day row is tagged with this branch's id, which is the column the DAO joins on.
  val hours = openingHours.days.map { it.toEntity(id) }
  return branch to hours
}
