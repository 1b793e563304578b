/*
 * Holds the setup tour content as title-to-body pairs in Arabic and in English, together with a
 * version number. Both lists hold six pages on the same topics in the same order: reading cells,
 * references and results, calculation details, the map without GPS, sources and confidence, and
 * use with or without a SIM. SetupGate.canEnter compares a stored "tour" preference with VERSION.
 * The tour therefore counts toward setup being complete.
 */
package jo.offline.cells

object SetupTour {
    /**
     * canEnter requires the stored "tour" value to equal this number. Raising it after content
     * changes makes setup incomplete again on every device until the stored value matches.
     */
    const val VERSION = 2
    /**
     * Arabic pages, each a Pair of title and body built with to. Positions line up with
     * englishPages, so add, remove or reorder entries in both lists together.
     */
    val pages = listOf(
        "قراءة الخلايا" to "من الشاشة الرئيسية اضغط «قراءة الخلايا ومطابقتها». يطلب أثر معرّفات الخلايا وقوة الإشارة ووقت القياس من Android. لا نختلق قراءة إذا لم يُرجع المودم بيانات. انتظر 30 ثانية بين القراءات الجديدة.",
        "المراجع والنتيجة" to "يطابق أثر الهويات مع قواعد مراجع خارجية؛ لا يستخدم بصمات GPS التاريخية. السجلات تصف خلايا أو مناطق استقبال وليست دائمًا مواقع أبراج مؤكدة. عدم وجود مطابقة، أو قراءة قديمة، قد يعني عدم توفر موقع.",
        "تفاصيل الاحتساب" to "افتح «تفاصيل الاحتساب» بعد القراءة لعرض حالة SIM، القراءات، المصدر وعمره، الأوزان وأسباب الاستبعاد. اللقطة تخص تلك القراءة؛ النطاق المرسوم توضيحي وليس ضمانًا للدقة.",
        "الخريطة دون GPS" to "إذن الموقع وإعداد الموقع مطلوبان من Android لقراءة الخلايا؛ لا يطلب أثر إحداثيات GPS. لا يظهر الاتجاه إلا بموقع جهاز مستقل غير GPS وموقع هوائي موثق مرتبط بالخلية. الاتجاه الهندسي ليس قياس استقبال.",
        "المصدر والثقة" to "يعرض أثر نوع المرجع ومصدره وعمره. قوة الإشارة لا تحدد زاوية. مسافة 5G غير متاحة دون معلمات توقيت موثقة. التعلم بـGPS متوقف، والأرشيف محفوظ دون استخدامه في الحساب الجديد. المصادر الخارجية قد تعتمد على مشاهدات تاريخية.",
        "مع شريحة أو دونها" to "وجود SIM ليس شرطًا لفتح التطبيق. قد يتيح بعض الهواتف قراءة خلايا دون SIM، وقد لا يتيحها غيرها. تسجيل خلية لدى المودم لا يعني توفر مكالمات أو بيانات. يعمل المرجع المحلي دون إنترنت، أما المزامنة والخرائط الشبكية فتحتاج اتصالًا. جاهزية الإعداد لا تعني أن الدقة ثبتت ميدانيًا."
    )
    /**
     * English counterparts of the same six pages. The bodies state the app's limits, such as the
     * 30-second gap between fresh cell requests and no request for GPS coordinates.
     */
    val englishPages = listOf(
        "Read cells" to "From the home screen select Read and match cells. Athar requests cell identities, signal strength and measurement timestamps from Android. Missing modem data is not invented. Allow 30 seconds between fresh requests.",
        "References and results" to "Athar matches cell identities against external reference databases. Historical GPS fingerprints are excluded. Records may describe reception areas rather than verified antenna sites. Missing matches or stale observations may prevent an estimate.",
        "Calculation details" to "After reading, open Calculation details to review SIM status, observations, source age, weights and exclusions. The snapshot belongs to that reading. Its display envelope is not a measured accuracy guarantee.",
        "Map without GPS" to "Android requires location permission and the Location setting for cellular observations. Athar does not request GPS coordinates. Geometric bearing requires independent non-GPS device coordinates and a verified antenna linked to the cell; it is not signal arrival direction.",
        "Sources and confidence" to "Athar shows reference type, source and age. Signal power does not determine angle. Raw 5G timing is not converted to distance without documented parameters. GPS learning is disabled; archived GPS samples are excluded from this calculation. External references may use historical observations.",
        "With or without a SIM" to "A SIM is not required to open Athar. Some modems expose cells without a SIM and others do not. Cell registration does not prove voice or data service. Local references work offline; synchronization needs Internet access. Setup readiness is not field accuracy validation."
    )
}
