/*
 * Four setup checks held as flags; ready is true only when all four hold.
 */
package jo.offline.cells

data class SetupReadiness(
    val database: Boolean,
    val preciseLocation: Boolean,
    val phonePermission: Boolean,
    val locationEnabled: Boolean
) { val ready get() = database && preciseLocation && phonePermission && locationEnabled }
