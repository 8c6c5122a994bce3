/*
 * Mutable holder for a student's configuration flag and, per trip, the chosen point and location.
 * The reminder distance is kept as a string that defaults to "0".
 */
package welratec.model

import java.util.ArrayList

class ConfigureItem {
    var studentId: String = ""
    var studentName: String = ""
    var isConfigured: Boolean = false
    var childTripInfoList: ArrayList<ChildTripInfo> = ArrayList()

    class ChildTripInfo {
        var tripId: Int = 0
        var tripName: String = ""
        var selectedPointId: String = ""
        var selectedPointLocation: String = ""
        var reminderDistance: String = "0"
    }
}
