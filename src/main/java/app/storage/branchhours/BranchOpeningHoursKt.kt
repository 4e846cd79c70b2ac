/*
 * Converts between per-day opening hours and branch table rows. The day is stored as its DayOfWeek
 * enum name, such as SUNDAY, and is parsed back by exact name.
 */
package app.storage.branchhours

import java.time.DayOfWeek
import lt.lanlelin.luminor.time.OpeningHours

/**
 * The atm argument is written to the branch column, so it must hold an existing branch id.
 */
fun OpeningHours.DayOpenHours.toEntity(atm: String): BranchOpeningHoursEntity {
    return BranchOpeningHoursEntity(
        branch = atm,
        day = day.name,
        open = open,
        close = close
    )
}

fun BranchOpeningHoursEntity.toOpeningHours(): OpeningHours.DayOpenHours {
    return OpeningHours.DayOpenHours(
        // Unknown day names fall back to Monday
        day = DayOfWeek.entries.find { it.name == day } ?: DayOfWeek.MONDAY,
        open = open,
        close = close
    )
}
