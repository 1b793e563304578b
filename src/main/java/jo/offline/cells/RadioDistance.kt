package jo.offline.cells

object RadioDistance {
    // Only accept fresh LTE Timing Advance from the registered cell as
    // measured timing.
    fun meters(
        radio: String,
        registered: Boolean,
        ageSeconds: Long?,
        ta: Double?
    ): Double? {
        // The value passes through unchanged. Anything stale, non-LTE, negative or above 200,000
        // yields null.
        if (
            ta == null ||
            !registered ||
            radio != "LTE" ||
            ageSeconds == null ||
            ageSeconds !in 0..60 ||
            !ta.isFinite() ||
            ta !in 0.0..200_000.0
        ) {
            return null
        }
        return ta
    }
}
