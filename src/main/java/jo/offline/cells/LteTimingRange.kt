/*
 * Converts a timing index into a distance result after ordered checks for serving state, freshness
 * and full identity; the first failing check returns its status without a distance.
 */
package jo.offline.cells

object LteTimingRange {
  data class Result(val available:Boolean,val metres:Double?,val status:String,val note:String)
  fun calculate(index:Int?,registered:Boolean,ageSeconds:Long,fullIdentity:Boolean):Result{
    if(!registered)return Result(false,null,"NOT_SERVING","TA لا يستخدم لخلية غير متصلة")
    /**
     * An age above 60 seconds, or a negative age, counts as stale.
     */
    if(ageSeconds !in 0..60)return Result(false,null,"STALE","TA قديم؛ يلزم تحديث مودم")
    if(!fullIdentity)return Result(false,null,"NO_CELL_ID","لا توجد هوية خلية كاملة لربط TA بالمرجع")
    /**
     * A null index leads to UNAVAILABLE.
     */
    val d=index?.let{CellReading.taDistanceM(it)}
    return if(d!=null)Result(true,d,"TIMING_RANGE_ONLY","مسافة توقيت تقريبية، خطوة نحو 78 م وليست دقة موقع. لا تحدد زاوية أو نقطة. لا نرسم دائرة على الخريطة دون موقع هوائي موثوق مرتبط بالخلية؛ إحداثيات مرجع الاستقبال لا تكفي.")
    else Result(false,null,"UNAVAILABLE","LTE TA غير متاح في هذه القراءة؛ قد يعتمد على اتصال البيانات والمودم")
  }
}
