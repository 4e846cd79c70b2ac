/*
 * Maps between the domain Atm and its Room rows. Reading builds an Atm from one AtmEntity and its
 * hour rows. Writing splits an Atm into an AtmEntity and one hour row per day.
 */
package lt.lanlelin.luminor.storage.atm

import atm.Atm
import app.storage.atmhours.AtmOpeningHoursEntity
import app.storage.atmhours.toEntity
import app.storage.atmhours.toOpeningHours
import lt.lanlelin.luminor.time.OpeningHours

internal fun AtmEntity.toDetails(
    value: List<AtmOpeningHoursEntity>
) = Atm(
    id = id,
    label = label,
    type = type,
    city = city,
    address = address,
    latitude = latitude,
    longitude = longitude,
    openingHours = OpeningHours(value.map { it.toOpeningHours() })
)

internal fun Atm.toEntityWithOpeningHours(): Pair<AtmEntity, List<AtmOpeningHoursEntity>> {
    val atm = AtmEntity(
        id = id,
        label = label,
        type = type,
        city = city,
        address = address,
        latitude = latitude,
        longitude = longitude
    )
    val opening = openingHours.days.map {
        // Each row carries the ATM id, which is the column the DAO joins on.
        it.toEntity(atm = id)
    }
    return Pair(atm, opening)
}
