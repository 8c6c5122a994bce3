package welratec.model

import java.io.Serializable

/**
 * A child's attendance over a month, built from the getRFIDStatus reply. The day lists hold day
 * numbers of the month as text. Serializable so it can travel as a navigation argument.
 */
class StudentSummaryItem(
    var studentId: Int = 0,
    var studentName: String = "",
    var image: String = "",
    var presentCount: String = "0",
    var absentCount: String = "0",
    var holidayCount: String = "0",
    var presentDays: ArrayList<String> = ArrayList(),
    var absentDays: ArrayList<String> = ArrayList(),
    var holidayDays: ArrayList<String> = ArrayList(),
    var isRfid: Boolean = false
) : Serializable {

    var busInfos: ArrayList<BusInfo> = ArrayList()

    /**
     * A bus the child rides; validFrom and validTo are epoch milliseconds (validTo 0 when open).
     */
    class BusInfo(
        var busNum: String,
        var validFrom: Long,
        var validTo: Long,
        var isEmergency: Boolean
    ) : Serializable
}
