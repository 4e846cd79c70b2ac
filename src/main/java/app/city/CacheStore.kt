package app.city

import atm.AtmType
import branch.BranchType

/**
 * The list screens' view of the stored ATMs and branches. atType is the search text and
 * requireCashService keeps only points open now.
 */
interface CacheStore {
    fun getAddresses(atType: String?, atmTypes: List<AtmType>, branchTypes: List<BranchType>, requireCashService: Boolean): List<City>

    fun getFilteredLocations(city: String, atType: String?, atmTypes: List<AtmType>, branchTypes: List<BranchType>, requireCashService: Boolean): List<LocationItem>

    fun getLocationGroups(city: String, atType: String?, atmTypes: List<AtmType>, branchTypes: List<BranchType>, requireCashService: Boolean): List<GroupedMapObject>

    fun getLocationsAtAddress(city: String, address: String, atType: String?, atmTypes: List<AtmType>, branchTypes: List<BranchType>, requireCashService: Boolean): List<LocationItem>

    fun getAllAddresses(requireCashService: Boolean): List<City>
}
