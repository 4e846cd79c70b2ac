/*
 * Builds one Room database named maps_database and wraps its two DAOs in the ATM and branch
 * stores. The city cache store is built on top of those same two instances.
 */
package lt.lanlelin.luminor.storage

import android.content.Context
import androidx.room.Room
import app.city.CacheStore
import app.storage.citymap.RoomCityDatabase
import atm.AtmDatabase
import branch.BranchRepository
import lt.lanlelin.luminor.storage.atm.RoomAtmDatabase
import lt.lanlelin.luminor.storage.branch.RoomBranchRepository

/**
 * Opens the map points' Room database and hands out its stores.
 */
class StorageManager(context: Context) {
    /**
     * Room opens the database file on the first query, not here.
     */
    private val database = Room.databaseBuilder(context, AppDatabase::class.java, "maps_database").build()
    private val atms = RoomAtmDatabase(database.getAtmDao())
    private val branches = RoomBranchRepository(database.getBranchDao())
    private val cache = RoomCityDatabase(atms, branches)

    fun getAtmDao(): AtmDatabase = atms

    fun getBranchDao(): BranchRepository = branches

    fun getCacheStore(): CacheStore = cache
}
