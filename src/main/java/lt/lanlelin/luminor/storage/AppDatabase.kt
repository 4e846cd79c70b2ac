/*
 * Room database declaration with four entity tables and one DAO getter each for ATMs and branches;
 * Room generates the implementation. Any change to an entity's columns requires raising version.
 */
package lt.lanlelin.luminor.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.storage.atmhours.AtmOpeningHoursEntity
import app.storage.branchhours.BranchOpeningHoursEntity
import lt.lanlelin.luminor.storage.atm.AtmDao
import lt.lanlelin.luminor.storage.atm.AtmEntity
import lt.lanlelin.luminor.storage.atm.AtmTypeConverter
import lt.lanlelin.luminor.storage.branch.BranchDao
import lt.lanlelin.luminor.storage.branch.BranchEntity
import lt.lanlelin.luminor.storage.branch.BranchTypeConverter

/**
 * The ATM and branch tables with their opening hours. AppDatabase_Impl holds the schema.
 */
@Database(
    entities = [AtmEntity::class, AtmOpeningHoursEntity::class, BranchEntity::class, BranchOpeningHoursEntity::class],
    version = 2
)
/**
 * Declared on the database, so these converters apply to every entity and DAO in it.
 */
@TypeConverters(AtmTypeConverter::class, BranchTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getAtmDao(): AtmDao

    abstract fun getBranchDao(): BranchDao
}
