package atm

import android.location.Location
import app.city.LocationItem
import app.city.PointType
import lt.lanlelin.luminor.time.OpeningHours

/**
 * An ATM or deposit machine. The map feed's parser passes the address before the city.
 */
data class Atm(
    override val id: String,
    override val label: String,
    val type: AtmType,
    override val address: String,
    override val city: String,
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
        get() = PointType.Atm
}
