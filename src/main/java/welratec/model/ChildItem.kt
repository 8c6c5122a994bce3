package welratec.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A child of the parent, as listed on the profile. Serializable so it can travel as a navigation
 * argument.
 */
class ChildItem : Serializable {

    @SerializedName("student_id")
    var studentId: String = ""

    @SerializedName("student_name")
    var studentName: String = ""

    @SerializedName("image")
    var image: String = ""
}
