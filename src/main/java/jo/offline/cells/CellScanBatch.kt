/*
 * Collects at most one result from each expected source, then merges the values. accept records
 * reports, expire fills every silent source with an empty list and an error, and unique merges
 * values by key.
 */
package jo.offline.cells

internal class CellScanBatch<T>(
    private val sources: Set<Int>,
    private val timestamp: (T) -> Long,
) {
    private val completed = mutableMapOf<Int, Outcome<T>>()

    data class Outcome<T>(val values: List<T>, val error: String?)

    fun accept(source: Int, values: List<T>, error: String?): Boolean {
        // Reports from unknown sources and repeat reports return false, so the first report wins.
        val valid = source in sources && source !in completed
        if (valid) completed[source] = Outcome(values.toList(), error)
        return valid
    }

    val outcomes: Map<Int, Outcome<T>> get() = completed.toMap()
    val isComplete: Boolean get() = completed.size == sources.size

    fun expire() { sources.forEach { accept(it, emptyList(), "لم تصل قراءة خلال 15 ثانية") } }

    fun <K : Any> unique(key: (T) -> K?): List<Reading<T>> {
        val seen = linkedMapOf<K, Reading<T>>()
        val unknown = mutableListOf<Reading<T>>()
        completed.forEach { (source, outcome) ->
            outcome.values.forEach { value ->
                val itemKey = key(value)
                if (itemKey == null) {
                    unknown += Reading(value, setOf(source))
                } else {
                    val old = seen[itemKey]
                    // Equal timestamps keep the old value, and the sources still merge: the same
                    // key from sources 1 and 2 gives {1, 2}.
                    val newest = if (old != null && timestamp(value) <= timestamp(old.value)) old.value else value
                    seen[itemKey] = Reading(newest, old?.sources.orEmpty() + source)
                }
            }
        }
        // Keyed readings come first in first-seen order, then each keyless value appears alone
        // with its single source.
        return seen.values.toList() + unknown
    }

    data class Reading<T>(val value: T, val sources: Set<Int>)
}
