package app.city

/**
 * The kind of a point on the map; its name is what the details screen receives as "type".
 */
enum class PointType {
    Atm,
    Branch
}
