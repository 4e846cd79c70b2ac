package branch

import android.location.Location
import app.city.LocationItem
import app.city.PointType
import lt.lanlelin.luminor.time.OpeningHours

/**
 * A branch or consultation office, in the order the map feed's parser passes the fields.
 */
data class Branch(
    override val id: String,
    override val label: String,
    val type: BranchType,
    override val address: String,
    override val city: String,
    val phone: String,
    val postCode: String,
    val latitude: Double,
    val longitude: Double,
    val openingHours: OpeningHours
) : LocationItem {

    override val location: Location
        get() = Location("").also {
            it.latitude = latitude
            it.longitude = longitude
        }

    override val locationType: PointType
        get() = PointType.Branch
}
