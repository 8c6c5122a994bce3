/*
 * Gson model of a dash-cam snapshot response, with JSON keys set by @SerializedName. The same
 * class is used for the outer response and for each entry in its file list.
 */
package welratec.model

import android.graphics.Bitmap
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class DashCamSnapshotItem : Serializable {

    @SerializedName("duration")
    @Expose
    var duration: Long = 0

    /**
     * Holds entries of this same type, so each entry has its own, normally empty, list.
     */
    @SerializedName("file_list")
    @Expose
    var snapShotList: ArrayList<DashCamSnapshotItem> = ArrayList<DashCamSnapshotItem>()


    @SerializedName("file_path")
    @Expose
    var snapShotUrl: String = ""


    @SerializedName("inserted_time")
    @Expose
    var insertedTime: String = ""


    @SerializedName("from")
    @Expose
    var from: String = ""

    @SerializedName("to")
    @Expose
    var to: String = ""

    /**
     * Has no Gson annotations, so it is not tied to any JSON key.
     */
    var bitmap: Bitmap? = null
}
