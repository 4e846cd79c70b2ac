/*
 * Groups location items that share one city, address and map position.
 */
package app.city

import android.location.Location

data class GroupedMapObject(
    val city: String,
    val address: String,
    val location: Location,
    val objects: List<LocationItem>
)
