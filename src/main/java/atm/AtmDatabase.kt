package atm

/**
 * The stored ATMs. openNow keeps only those open at the moment of the call.
 */
interface AtmDatabase {
    fun findAll(openNow: Boolean): List<Atm>

    fun findById(id: String): Atm?

    fun insertAll(entries: List<Atm>)

    fun search(city: String?, query: String?, openNow: Boolean): List<Atm>

    fun deleteAll()

    fun isEmpty(): Boolean
}
