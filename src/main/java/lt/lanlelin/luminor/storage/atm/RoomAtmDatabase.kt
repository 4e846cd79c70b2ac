/*
 * Implements AtmDatabase on top of AtmDao. Every read loads all ATMs with their hours, converts
 * them to Atm and filters them in memory. Inserts use the DAO's per-ATM replace transaction.
 */
package lt.lanlelin.luminor.storage.atm

import atm.Atm
import atm.AtmDatabase
import app.text.toAsciiLatin
import java.time.LocalDateTime

internal class RoomAtmDatabase(
    private val binding: AtmDao
) : AtmDatabase {

    override fun findAll(openNow: Boolean): List<Atm> {
        return search(
            city = null,
            query = null,
            openNow = openNow
        )
    }

    override fun findById(
        id: String
    ): Atm? {
        // Grouping is by AtmEntity and id is the primary key, so there is at most one entry. No
        // matching rows give null.
        return binding.findWithOpeningHoursById(id).entries.firstOrNull()?.run {
            key.toDetails(value)
        }
    }

    override fun insertAll(
        entries: List<Atm>
    ) {
        entries.map {
            it.toEntityWithOpeningHours()
        }.forEach {
            binding.insertWithOpeningHours(
                atm = it.first,
                opening = it.second
            )
        }
    }

    override fun search(
        city: String?,
        query: String?,
        openNow: Boolean,
    ): List<Atm> {
        // Read once so that every ATM is checked against the same moment.
        val time = LocalDateTime.now()
        return binding.findAllWithOpeningHours().map {
            it.key.toDetails(it.value)
        }.filter {
            // Both sides pass through toAsciiLatin before the substring match. A null or blank
            // city skips this filter.
            city.isNullOrBlank() || it.city.toAsciiLatin().contains(city.toAsciiLatin())
        }.filter {
            query.isNullOrBlank() || it.matchesText(query)
        }.filter {
            !openNow || it.openingHours.isOpenAt(time)
        }
    }

    override fun deleteAll() {
        binding.deleteAll()
    }

    /**
     * Uses the joined query, so ATMs without hour rows do not count.
     */
    override fun isEmpty(): Boolean {
        return binding.findAllWithOpeningHours().isEmpty()
    }
}
