package branch

/**
 * The stored branches. openNow keeps only those open at the moment of the call.
 */
interface BranchRepository {
    fun getAll(openNow: Boolean): List<Branch>

    fun getById(id: String): Branch?

    fun insertAll(values: List<Branch>)

    fun search(city: String?, text: String?, openNow: Boolean): List<Branch>

    fun deleteAll()

    fun isEmpty(): Boolean
}
