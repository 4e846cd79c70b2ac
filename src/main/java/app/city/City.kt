package app.city

import app.text.toAsciiLatin
import java.text.Collator
import java.util.Locale

data class City(val label: String, val summary: CitySummary) : Comparable<City> {

    /**
     * Diacritics and case are folded before matching, so "Šiauliai" and "ŠIAULIAI" both count.
     */
    val isLargeCity: Boolean
        get() = listOf("vilnius", "kaunas", "klaipeda", "siauliai", "panevezys").contains(label.toAsciiLatin())

    // Large cities come first, ordered by their total count (highest first); the rest alphabetically.
    override fun compareTo(other: City): Int = when {
        // Operands are swapped, so the larger total sorts earlier.
        isLargeCity && other.isLargeCity -> other.summary.totalCount.compareTo(summary.totalCount)
        isLargeCity && !other.isLargeCity -> -1
        !isLargeCity && other.isLargeCity -> 1
        else -> Collator.getInstance(Locale("lt", "LT")).compare(label, other.label)
    }
}
