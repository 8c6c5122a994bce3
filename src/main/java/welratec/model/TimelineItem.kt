package welratec.model

import com.google.gson.annotations.SerializedName

/**
 * One event of the day's status timeline.
 */
class TimelineItem {

    @SerializedName("time")
    var time: String = ""

    @SerializedName("time_format")
    var timeFormat: String = ""

    @SerializedName("event")
    var event: String = ""

    @SerializedName("message")
    var message: String = ""

    // trip_start, trip_end and at_school get their own icons.
    @SerializedName("status")
    var status: String = ""

    // The row position the item was last shown at; not part of the reply.
    var addId: Int = 0
}
