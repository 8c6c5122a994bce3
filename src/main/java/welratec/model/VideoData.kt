/*
 * Holds one camera entry from the server's JSON and can travel through Android Bundles or Intents
 * because it is Serializable. The annotated fields map the server's keys, including a nested list
 * of camera features. The last four fields have no JSON annotations and serve as per-channel state
 * set in code.
 */
package welratec.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class VideoData : Serializable {

    @Expose
    @SerializedName("camera_type_id")
    var cameraTypeId = 0

    @Expose
    @SerializedName("total_channel")
    var totalChannel = 0

    @Expose
    @SerializedName("broadcast_url")
    var broadcastUrl = ""

    @Expose
    @SerializedName("receiver_url")
    var receiverUrl = ""

    @Expose
    @SerializedName("streaming_serevre_ip")
    var streamingServer = ""

    @Expose
    @SerializedName("storage_server_ip")
    var storageServer = ""

    @Expose
    @SerializedName("camera_type_name")
    var cameraTypeName = ""

    @Expose
    @SerializedName("camera_feature_ids")
    var cameraFeatureIds = ""

    @Expose
    @SerializedName("camera_feature")
    var cameraFeature: ArrayList<CameraFeature> = ArrayList()

    var videoUrl = ""
    var channelNumber = ""
    var channelTitle = ""
    var isSelected = true

    /**
     * One feature entry of camera_feature, keyed by feature_id and feature_name.
     */
    class CameraFeature:Serializable{
        @Expose
        @SerializedName("feature_id")
        var featureId = 0

        @Expose
        @SerializedName("feature_name")
        var featureName = ""
    }

}
