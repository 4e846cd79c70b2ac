/*
 * Holds per-type ATM and branch counts for a city; the total sums both maps, and absent types
 * count as zero.
 */
package app.city

import atm.AtmType
import branch.BranchType

data class CitySummary(val atm: Map<AtmType, Int>, val branch: Map<BranchType, Int>) {
    val totalCount: Int
        get() = atm.values.sum() + branch.values.sum()

    fun atmCount(type: AtmType): Int = atm.getOrDefault(type, 0)

    fun branchCount(type: BranchType): Int = branch.getOrDefault(type, 0)
}
