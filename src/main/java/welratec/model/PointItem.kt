/*
 * Gson and Java-serializable model of one student's points. It holds two lists whose entries share
 * latitude, longitude, id and name keys but use different Kotlin names and different location
 * keys.
 */
package welratec.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PointItem : Serializable {

    @SerializedName("student_id")
    var studentId: String = ""

    @SerializedName("student_name")
    var studentName: String = ""

    @SerializedName("image")
    var image: String = ""

    @SerializedName("reminder_distance")
    var reminderDistance: String = ""


    @SerializedName("allocated_student_point")
    var allocatedStudentPoint: ArrayList<AllocatedStudentPoint> = ArrayList()

    @SerializedName("student_points")
    var studentPoints: ArrayList<StudentPoints> = ArrayList()

    /**
     * Every nested class is Serializable too, because Java serialization of a PointItem fails on
     * any field whose type is not.
     */
    class AllocatedStudentPoint : Serializable {
        @SerializedName("latitude")
        var latitude = 0.0
        @SerializedName("longitude")
        var longitude = 0.0
        @SerializedName("point_id")
        var pointId: String = ""
        @SerializedName("point_name")
        var pointName: String = ""
        @SerializedName("point_location")
        var pointLocation: String = ""
        // Has no SerializedName, so Gson maps it under its own name, markerSet; it starts false.
        var markerSet = false

    }

    class StudentPoints : Serializable {
        @SerializedName("latitude")
        var pointLatitude = 0.0
        @SerializedName("longitude")
        var pointLongitude = 0.0
        @SerializedName("point_id")
        var pointId: String = ""
        @SerializedName("point_name")
        var pointName: String = ""
        @SerializedName("location")
        var location: String = ""

    }
}
