package jo.offline.cells

/**
 * A single identified cell measurement used for localization. The
 * [qualityWeight] scales how strongly the observation contributes.
 */
data class Observation(
    val key: CellKey,
    val location: Match,
    val signalLevel: Int,
    val registered: Boolean,
    val ageSeconds: Long,
    val taDistanceM: Double? = null,
    val dbm: Int? = null,
    val qualityWeight: Double = 1.0
)
