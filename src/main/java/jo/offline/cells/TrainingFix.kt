package jo.offline.cells

/** 单条位置 fix。 */
data class TrainingFix(
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    /** SystemClock.elapsedRealtimeNanos 时间戳 */
    val elapsedNanos: Long,
    /** 是否为模拟位置 */
    val mock: Boolean
)
