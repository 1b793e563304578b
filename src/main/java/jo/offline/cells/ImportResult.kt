/*
 * Holds counts of accepted and skipped items from an import.
 */
package jo.offline.cells

data class ImportResult(
    val accepted: Long,
    val skipped: Long,
)
