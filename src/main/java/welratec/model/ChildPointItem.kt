package welratec.model

import com.google.gson.annotations.SerializedName

/**
 * A child listed for the first-run configuration of trips and points.
 */
class ChildPointItem {

    @SerializedName("student_id")
    var studentId: String = ""

    @SerializedName("student_name")
    var studentName: String = ""

    @SerializedName("image")
    var studentImage: String = ""
}
