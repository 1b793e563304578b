/*
 * Builds a multi-line Arabic text for a Match, giving its data type, its source and its update
 * time, plus fixed notes that the antenna position is unverified.
 */
package jo.offline.cells

import java.util.Date

object ReferenceEvidence {
    fun describe(m:Match):String{
        // The first true case wins, so a learned match gets the learned label even when it also
        // has area fallback or references.
        val type=when{
            m.learned->"منطقة استقبال متعلّمة — مستبعدة"
            m.areaFallback->"منطقة استقبال تقديرية"
            m.inferredFromSectors>0->"استدلال من خلايا أخرى"
            m.references.isNotEmpty()->"دمج مراكز خلايا تقديرية"
            else->"مركز خلية تقديري"
        }
        val source=m.source ?: "غير موثق"
        // updated is read as epoch seconds and multiplied by 1000 for Date, so 1000 becomes
        // 1,000,000 ms; zero or negative shows the unknown text.
        val updated=if(m.updated>0)Date(m.updated*1000).toString() else "غير معروف"
        return "نوع البيانات: $type\nالثقة بموقع الهوائي الفعلي: غير متحقق منها؛ ليست نسبة دقة.\nالمصدر: $source • عمر البيانات: $updated\nلا يتوفر ربط مساحي موثّق بين معرّف الخلية والهوائي؛ لا يستخدم هذا المرجع لإظهار اتجاه."
    }
}
