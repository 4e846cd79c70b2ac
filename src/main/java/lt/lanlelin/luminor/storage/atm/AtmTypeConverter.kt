/*
 * Room converters that store AtmType as its enum constant name and read it back.
 */
package lt.lanlelin.luminor.storage.atm

import androidx.room.TypeConverter
import atm.AtmType

internal object AtmTypeConverter {
    @JvmStatic
    @TypeConverter
    fun typeToString(value: AtmType): String = value.name

    // Unknown names fall back to AtmType.Atm.
    @JvmStatic
    @TypeConverter
    fun stringToType(value: String): AtmType {
        // Exact, case-sensitive name match over all entries.
        return AtmType.entries.firstOrNull { it.name == value } ?: AtmType.Atm
    }

}
