package jo.offline.cells

// ─────────────────────────── 模型 ───────────────────────────

/** 一次扫描中的基站观测。 */
data class TrainingCell(
    val key: CellKey,
    val dbm: Int,
    /** SystemClock.elapsedRealtimeNanos 时间戳 */
    val elapsedNanos: Long,
    /**
     * 由 timing advance 换算的 UE-BS 距离（米）；无此数据时为 null。
     */
    val taMeters: Double? = null,
)
