/*
 * Fixed identifiers and user notice text for collecting radio data without GPS.
 */
package jo.offline.cells

object RadioPolicy {
    const val id = "radio_only_v1"
    const val noGps = true
    const val message = "وضع دون GPS: لا تُجمع إحداثيات الجهاز ولا تُستخدم بصماته المتعلّمة بـGPS. المراجع الخارجية تقديرية وقد يكون أصلها مشاهدات تاريخية."
}
