/*
 * Imports bundled cell-tower CSV assets into CellDatabase once per bundle version, reporting
 * progress text through a callback. ensureInstalled holds the object's monitor, so concurrent
 * callers run one at a time. Inside one transaction it checks the bundled table for the version
 * marker, imports each asset in list order when needed, then records the marker and returns the
 * row count.
 */
package jo.offline.cells

import android.content.Context
import java.io.IOException

object BundledJordan {
    const val BUNDLE_VERSION = 7

    @Synchronized
    @Throws(IOException::class)
    fun ensureInstalled(context: Context, db: CellDatabase, onProgress: (String) -> Unit = {}): Long {
        onProgress("التحقق من قاعدة الأبراج المحلية…")
        val writable = db.writableDatabase
        writable.beginTransaction()
        try {
            // done is true only when a bundled row equals BUNDLE_VERSION, so changing the constant
            // makes every install import again.
            val done = writable.rawQuery("SELECT version FROM bundled WHERE version=$BUNDLE_VERSION", null).use { it.moveToFirst() }
            // Import the bundled assets unless this version is already recorded and the database has rows.
            if (!done || db.count() == 0L) {
                val jordanRows = listOf(
                    Triple("Jordan-416-current.csv", "OpenCelliD — قاعدة مضمّنة", true),
                    Triple("UAE-current.csv", "OpenCelliD — قاعدة مضمّنة", true),
                    Triple("Jordan-MLS-2024.csv", "Mozilla MLS — أرشيف 2024", false),
                    Triple("MLS-original-2024-Jordan.csv", "Mozilla MLS — original archive 2024", false),
                    Triple("MLS-original-2024-UAE.csv", "Mozilla MLS — original archive 2024", false),
                )
                // labels is indexed in step with jordanRows, so both lists must keep the same
                // length and order; index 0 gives stage 1 of 5.
                val labels = listOf("OpenCelliD الأردن", "OpenCelliD الإمارات", "MLS الأردن", "أرشيف MLS الأردن", "أرشيف MLS الإمارات")
                jordanRows.forEachIndexed { index, (asset, source, optimized) ->
                    val stage = "المرحلة ${index + 1} من ${jordanRows.size}: ${labels[index]}"
                    onProgress("$stage — جارٍ التحضير…")
                    context.assets.open(asset).use { raw ->
                        db.importCsv(raw, provenance = source) { rows ->
                            onProgress("$stage • عولج $rows سجل\nقد يستغرق التجهيز الأول عدة دقائق؛ سيُفعّل زر القراءة تلقائيًا.")
                        }
                    }
                }
                onProgress("جارٍ حفظ قاعدة الأبراج والتحقق من اكتمالها…")
                // The marker is written only after every import returns; if opening or importing
                // an asset throws, setTransactionSuccessful is skipped, endTransaction rolls back
                // and the exception reaches the caller.
                writable.execSQL("INSERT OR REPLACE INTO bundled VALUES ($BUNDLE_VERSION)")
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        return db.count()
    }
}
