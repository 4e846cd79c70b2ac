/*
 * Formats an HHMM string as HH:MM, returns "NULL" for blank input, and leaves other lengths
 * unchanged.
 */
package lt.lanlelin.luminor.time

fun formatTime(time: String?): String {
    if (time.isNullOrBlank()) return "NULL"
    if (time == "0") return "00:00"
    return when (time.length) {
        3 -> "${time.substring(0, 1)}:${time.substring(1, 3)}"
        4 -> "${time.substring(0, 2)}:${time.substring(2, 4)}"
        else -> time
    }
}
