/*
 * Answers city-map queries by searching the ATM and branch stores and shaping the results. Each
 * query runs one search per store with the same text and openNow flag, then keeps only items whose
 * type is in the given lists. City-level results count items per type, while location-level
 * results are merged or grouped by address. No state is kept between calls.
 */
package app.storage.citymap

import app.city.CacheStore
import app.city.City
import app.city.CitySummary
import app.city.GroupedMapObject
import app.city.LocationItem
import atm.Atm
import atm.AtmDatabase
import atm.AtmType
import branch.Branch
import branch.BranchRepository
import branch.BranchType

class RoomCityDatabase(
    private val atm: AtmDatabase,
    private val branch: BranchRepository
) : CacheStore {

    /**
     * City, address and location come from the first item. groupBy never produces an empty list,
     * so first() cannot throw here.
     */
    private fun toLocationGroup(group: Map.Entry<String, List<LocationItem>>): GroupedMapObject {
        val first = group.value.first()
        return GroupedMapObject(
            city = first.city,
            address = first.address,
            location = first.location,
            objects = group.value
        )
    }

    /**
     * Three ATMs of one type and one of another give {typeA=3, typeB=1}. Types with no ATM in the
     * city are absent rather than zero.
     */
    private fun countAtmsByType(atms: List<Atm>, targetCity: String): Map<AtmType, Int> {
        return atms.filter { atm -> atm.city == targetCity }
            .groupBy { atm -> atm.type }
            .mapValues { it.value.size }
    }

    private fun countBranchesByType(branches: List<Branch>, targetCity: String): Map<BranchType, Int> {
        return branches.filter { branch -> branch.city == targetCity }
            .groupBy { branch -> branch.type }
            .mapValues { it.value.size }
    }

    override fun getAddresses(
        atType: String?,
        atmTypes: List<AtmType>,
        branchTypes: List<BranchType>,
        requireCashService: Boolean
    ): List<City> {
        // A null city searches every city. An empty atmTypes list removes all ATMs.
        val atms = atm.search(city = null, query = atType, openNow = requireCashService)
            .filter { atm -> atm.type in atmTypes }
        val branches = branch.search(city = null, text = atType, openNow = requireCashService)
            .filter { branch -> branch.type in branchTypes }

        // Cities keep first-seen order, so ATM cities come before cities that have only branches.
        // Each summary re-filters the full lists, so the cost grows with cities times items.
        return atms.map { atm -> atm.city }
            .plus(branches.map { branch -> branch.city })
            .distinct()
            .map { cityName ->
                City(
                    label = cityName,
                    summary = CitySummary(
                        atm = countAtmsByType(atms, cityName),
                        branch = countBranchesByType(branches, cityName)
                    )
                )
            }
    }

    override fun getFilteredLocations(
        city: String,
        atType: String?,
        atmTypes: List<AtmType>,
        branchTypes: List<BranchType>,
        requireCashService: Boolean
    ): List<LocationItem> {
        val atms = atm.search(city = city, query = atType, openNow = requireCashService)
            .filter { atm -> atm.type in atmTypes }
        val branches = branch.search(city = city, text = atType, openNow = requireCashService)
            .filter { branch -> branch.type in branchTypes }
        // ATMs precede branches in the combined list.
        return atms + branches
    }

    override fun getLocationGroups(
        city: String,
        atType: String?,
        atmTypes: List<AtmType>,
        branchTypes: List<BranchType>,
        requireCashService: Boolean
    ): List<GroupedMapObject> {
        // Items with identical address strings form one group, and groups keep first-appearance
        // order.
        return getFilteredLocations(city, atType, atmTypes, branchTypes, requireCashService)
            .groupBy { item -> item.address }
            .map(::toLocationGroup)
    }

    override fun getLocationsAtAddress(
        city: String,
        address: String,
        atType: String?,
        atmTypes: List<AtmType>,
        branchTypes: List<BranchType>,
        requireCashService: Boolean
    ): List<LocationItem> {
        // The address must match exactly as a string, with no case or whitespace normalisation.
        return getFilteredLocations(city, atType, atmTypes, branchTypes, requireCashService)
            .filter { item -> item.address == address }
    }

    override fun getAllAddresses(requireCashService: Boolean): List<City> {
        // Passing every type and a null query removes the type and text filters, leaving only the
        // cash-service flag.
        return getAddresses(null, AtmType.entries, BranchType.entries, requireCashService)
    }
}
