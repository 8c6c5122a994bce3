package welratec.model

import java.io.Serializable

/**
 * A bus's month of visited and missed points, built from the getRFIDStatus reply. The day lists
 * hold day numbers of the month as text. Serializable so it can travel as a navigation argument.
 */
class VehicleSummaryItem(
    var vehicleId: Int,
    var vehicleNo: String,
    var visitedPointCount: String,
    var notVisitedPointCount: String,
    var holidayCount: String,
    var visitedDays: ArrayList<String>,
    var notVisitedDays: ArrayList<String>,
    var holidays: ArrayList<String>
) : Serializable
