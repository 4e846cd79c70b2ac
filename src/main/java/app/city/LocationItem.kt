package app.city

import android.location.Location
import app.text.toAsciiLatin

/**
 * A point on the map, an ATM or a branch.
 */
interface LocationItem {
    val id: String
    val label: String
    val city: String
    val address: String
    val location: Location
    val locationType: PointType

    // True when the label, city or address contains the text, ignoring case and Lithuanian marks.
    fun matchesText(text: String): Boolean =
        listOf(label, city, address).any { it.toAsciiLatin().contains(text.toAsciiLatin()) }
}
