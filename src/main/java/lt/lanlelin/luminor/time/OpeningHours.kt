/*
 * Turns per-day open and close times into display text and checks whether a moment falls within
 * opening hours. buildSchedule formats each day's times, groups days that share a time string, and
 * merges consecutive days into Roman-numeral ranges through WeekdayAccumulator. toDisplayText then
 * replaces the placeholder time strings.
 */
package lt.lanlelin.luminor.time

import java.time.DayOfWeek
import java.time.LocalDateTime

data class OpeningHours(val days: List<DayOpenHours>) {
    data class DayOpenHours(
        val day: DayOfWeek,
        val open: String,
        val close: String
    )

    private data class WeekdayRange(
        val lower: DayOfWeek,
        val upper: DayOfWeek
    ) {
        constructor(day: DayOfWeek) : this(day, day)
    }

    /**
     * Folds days into runs of consecutive weekdays, where current is the open run and results
     * holds the finished ones.
     */
    private data class WeekdayAccumulator(
        val current: WeekdayRange? = null,
        val results: List<WeekdayRange> = emptyList()
    ) {
        fun addDay(day: DayOfWeek): WeekdayAccumulator {
            if (current == null) {
                return copy(current = WeekdayRange(day))
            } else if (current.upper.value == (day.value - 1)) {
                return copy(current = current.copy(upper = day))
            }
            return copy(current = WeekdayRange(day), results = results + current)
        }
    }

    private fun buildSchedule(): String {
        val pairs = days.map {
            Pair(
                it.day, "${formatTime(it.open)}-${
                    formatTime(it.close)
                }"
            )
        }

        // groupBy keeps the order in which each time string first appears.
        val grouped = pairs.groupBy { it.second }

        val lines = mutableListOf<String>()

        grouped.forEach { (time, dayPairs) ->
            val dayNumbers = dayPairs.map { it.first }
            val ranges = formatDayRanges(dayNumbers)
            val formattedRanges = ranges.map { "$it $time" }
            lines.addAll(formattedRanges)
        }

        return lines.joinToString("\n")
    }

    private fun formatDayRanges(dayNumbers: List<DayOfWeek>): List<String> {
        val initial = WeekdayAccumulator()
        val stepped = dayNumbers.fold(initial) { acc, value -> acc.addDay(value) }
        // The last run is still in current after the fold, so it is added here.
        val allRanges = (stepped.results + stepped.current).filterNotNull()

        return allRanges.map { range ->
            val delta = range.upper.value - range.lower.value
            // For example, MONDAY..WEDNESDAY gives "I-III", MONDAY..TUESDAY gives "I,II", and a
            // single day gives "I".
            when (delta) {
                0 -> toRoman(range.lower)
                1 -> listOf(range.lower, range.upper).joinToString(",") { toRoman(it) }
                else -> listOf(range.lower, range.upper).joinToString("-") { toRoman(it) }
            }
        }
    }

    private fun toRoman(week: DayOfWeek) =
        when (week) {
            DayOfWeek.MONDAY -> "I"
            DayOfWeek.TUESDAY -> "II"
            DayOfWeek.WEDNESDAY -> "III"
            DayOfWeek.THURSDAY -> "IV"
            DayOfWeek.FRIDAY -> "V"
            DayOfWeek.SATURDAY -> "VI"
            DayOfWeek.SUNDAY -> "VII"
        }

    fun toDisplayText(fallback: String, notWorkingString: String): String {
        val schedule = buildSchedule()
        // "NULL-NULL" comes from blank times and reads as 00:00-00:00 only when one line covers
        // I-VII; otherwise it becomes notWorkingString. "-1--1" comes from times of "-1", which
        // formatTime leaves unchanged.
        return buildSchedule().lines().let { lines ->
            schedule.replace(
                "NULL-NULL",
                if (lines.size == 1 && lines[0].startsWith("I-VII "))
                    "00:00-00:00"
                else
                    notWorkingString
            )
        }.replace("-1--1", fallback)
    }

    // Times are HHMM numbers; a day whose times are not numeric counts as open.
    fun isOpenAt(time: LocalDateTime): Boolean {
        val dayEntry = days.firstOrNull { it.day == time.dayOfWeek } ?: return false

        val open = dayEntry.open.toIntOrNull() ?: return true
        val close = dayEntry.close.toIntOrNull() ?: return true

        // Builds an HHMM number to match the stored values, so 9:05 becomes 905; both ends of the
        // range are inclusive.
        val timeInMins = time.hour * 100 + time.minute
        return timeInMins in open..close
    }
}
