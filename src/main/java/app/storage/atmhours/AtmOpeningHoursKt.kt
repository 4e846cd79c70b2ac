/*
 * Converts between per-day opening hours and ATM table rows. The day is stored as its DayOfWeek
 * enum name, such as MONDAY, and is read back by exact name match.
 */
package app.storage.atmhours

import java.time.DayOfWeek
import lt.lanlelin.luminor.time.OpeningHours

/**
 * The atm argument becomes the row's key, so it must hold an id from the parent ATM table to
 * satisfy the foreign key.
 */
fun OpeningHours.DayOpenHours.toEntity(atm: String): AtmOpeningHoursEntity {
    return AtmOpeningHoursEntity(
        atm = atm,
        day = day.name,
        open = open,
        close = close
    )
}

fun AtmOpeningHoursEntity.toOpeningHours(): OpeningHours.DayOpenHours {
    return OpeningHours.DayOpenHours(
        // Unknown day names fall back to Monday
        day = DayOfWeek.entries.find { it.name == day } ?: DayOfWeek.MONDAY,
        open = open,
        close = close
    )
}
