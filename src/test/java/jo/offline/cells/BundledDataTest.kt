/*
 * Tests how bundled reference files and CSV imports land in CellDatabase. The first test installs
 * the bundle twice. It checks the row count for each provenance tag, which copy wins for a cell
 * present in two files, and that the history table does not grow on the repeat. The second test
 * imports a gzipped CSV with one good row, one unsupported row and one out-of-bounds row, then
 * reads back every table. It also checks that a file with no usable row is refused outright.
 */
package jo.offline.cells

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundledDataTest : Host() {
    /**
     * Joins each row's columns with "|" and prints SQL NULL as "null", so whole result sets
     * compare as lists of strings.
     */
    private fun CellDatabase.rows(sql: String) = readableDatabase.rawQuery(sql, null).use { c ->
        buildList { while (c.moveToNext()) add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" }) }
    }

    @Test
    fun setupInstallsEveryBundledFileOnceUnderItsOwnProvenance() {
        CellDatabase(app).use { db ->
            assertEquals(16L, BundledJordan.ensureInstalled(app, db))
            // substr from the first "(" keeps only the parenthesised provenance tag, up to 40
            // characters, so any text before it does not affect the comparison.
            val bySource = db.rows("SELECT substr(source, instr(source, '('), 40), COUNT(*) FROM public_refs GROUP BY source ORDER BY source")
            assertEquals(listOf("(Jordan-416-current)|7", "(Jordan-MLS-2024)|2", "(MLS-original-2024-Jordan)|2", "(MLS-original-2024-UAE)|2", "(UAE-current)|4"), bySource)
            // The MLS archive's older copy of cell 3160321 does not replace the current row.
            assertEquals(listOf("31.956|1790000000"), db.rows("SELECT lat, updated FROM cells WHERE cell=3160321"))
            // A second install still reports 16, and history stays at 17 rows, so repeating the
            // install adds nothing.
            assertEquals(16L, BundledJordan.ensureInstalled(app, db))
            assertEquals(listOf("17"), db.rows("SELECT COUNT(*) FROM reference_history"))
            // Nothing from the bundle may go into ExternalCellStore.
            assertEquals(0L, ExternalCellStore(app).use { it.count() })
        }
    }

    @Test
    fun importSkipsBadRowsKeepsThemInHistoryAndRefusesAFileWithNoValidRow() {
        val csv = """
            radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal
            LTE,416,1,700,5001,0,35.90,31.90,1000,4,1,1,1790000000,-80
            CDMA,416,1,700,5002,0,35.90,31.90,1000,4,1,1,1790000000,-80
            LTE,416,1,700,5003,0,12.00,40.00,1000,4,1,1,1790000000,-80
        """.trimIndent()
        // Closing the GZIPOutputStream inside use writes the gzip trailer before the bytes are
        // taken.
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(csv.toByteArray()) } }.toByteArray()
        CellDatabase(app, "import-test.db").use { db ->
            assertEquals(ImportResult(1, 2), db.importCsv(gzip.inputStream(), provenance = "اختبار"))
            // Ordering by raw puts the CDMA line first. All three raw lines are kept, and only
            // 5001 has usable 1 and an empty reason.
            assertEquals(listOf(
                "CDMA,416,1,700,5002,0,35.90,31.90,1000,4,1,1,1790000000,-80|0|invalid or unsupported identity/coordinates",
                "LTE,416,1,700,5001,0,35.90,31.90,1000,4,1,1,1790000000,-80|1|",
                "LTE,416,1,700,5003,0,12.00,40.00,1000,4,1,1,1790000000,-80|0|coordinates outside country bounds; retained but excluded from positioning"),
                db.rows("SELECT raw, usable, reason FROM reference_history ORDER BY raw"))
            // Only the accepted row reaches the cells and public_refs tables.
            assertEquals(listOf("5001"), db.rows("SELECT cell FROM cells ORDER BY cell"))
            assertEquals(listOf("5001"), db.rows("SELECT cell FROM public_refs"))
            // Plain, ungzipped bytes whose only row is unsupported must raise
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { db.importCsv("CDMA,1,1,1,1,0,0,0,0,0,0,0,0,0".byteInputStream()) }
            // The count is still 1, so the refused import left the earlier cell in place.
            assertEquals(1L, db.count())
        }
    }
}
