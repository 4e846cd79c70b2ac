package app.city

import android.location.Location

/**
 * A point on the map, an ATM or a branch.
 */
interface LocationItem {
    val id: String
    val city: String
    val address: String
    val location: Location
    val locationType: PointType
}
