package app.storage.atmhours

import java.time.DayOfWeek
import lt.lanlelin.luminor.time.OpeningHours

/**
 * The day is stored as the enum name, so toOpeningHours can match it back by exact name.
 */
fun OpeningHours.DayOpenHours.toEntity(atm: String): AtmOpeningHoursEntity {
    return AtmOpeningHoursEntity(
        atm = atm,
        day = dayOfWeek.name,
        open = openTime,
        close = closeTime
    )
}

fun AtmOpeningHoursEntity.toOpeningHours(): OpeningHours.DayOpenHours {
    return OpeningHours.DayOpenHours(
        // Unknown day names fall back to Monday
        dayOfWeek = DayOfWeek.entries.find { it.name == day } ?: DayOfWeek.MONDAY,
        openTime = open,
        closeTime = close
    )
}
