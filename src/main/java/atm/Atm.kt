package atm

import android.location.Location
import app.city.LocationItem
import app.city.PointType
import app.text.toAsciiLatin
import lt.lanlelin.luminor.time.OpeningHours

/**
 * An ATM or deposit machine. The map feed's parser passes the address before the city.
 */
data class Atm(
    override val id: String,
    val label: String,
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

    // True when the label, city or address contains the text, ignoring case and Lithuanian marks.
    fun match(query: String): Boolean =
        listOf(label, city, address).any { it.toAsciiLatin().contains(query.toAsciiLatin()) }
}
