package welratec.model

import com.google.gson.annotations.SerializedName

/**
 * Alerts of the chosen day, with the academic term (epoch milliseconds as text, or empty) that
 * bounds the date picker.
 */
class NotificationItem {

    @SerializedName("academic_start")
    var academicStart: String = ""

    @SerializedName("academic_end")
    var academicEnd: String = ""

    @SerializedName("alert_data")
    var alertData: ArrayList<Alert> = ArrayList()

    class Alert {
        // "dd-MM-yyyy"
        @SerializedName("date")
        var date: String = ""

        @SerializedName("alarm_category_id")
        var alarmCategoryId: String = ""

        @SerializedName("student_name")
        var studentName: String = ""

        @SerializedName("comment")
        var comment: String = ""

        @SerializedName("location")
        var location: String = ""

        @SerializedName("time")
        var time: String = ""
    }
}
