package app.storage.branchhours

import java.time.DayOfWeek
import lt.lanlelin.luminor.time.OpeningHours

/**
 * The atm argument fills the branch column. The day is stored as the enum name so reads can match
 * it exactly.
 */
fun OpeningHours.DayOpenHours.toEntity(atm: String): BranchOpeningHoursEntity {
    return BranchOpeningHoursEntity(
        branch = atm,
        day = dayOfWeek.name,
        open = openTime,
        close = closeTime
    )
}

fun BranchOpeningHoursEntity.toOpeningHours(): OpeningHours.DayOpenHours {
    return OpeningHours.DayOpenHours(
        // Unknown day names fall back to Monday
        dayOfWeek = DayOfWeek.entries.find { it.name == day } ?: DayOfWeek.MONDAY,
        openTime = open,
        closeTime = close
    )
}
