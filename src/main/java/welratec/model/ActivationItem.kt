package welratec.model

import com.google.gson.annotations.SerializedName

/**
 * One school server returned for an activation key.
 */
class ActivationItem {

    @SerializedName("servername")
    var servername: String = ""

    @SerializedName("ipaddress")
    var ipaddress: String = ""

    // May be missing or empty; the caller then uses its default sender id.
    @SerializedName("senderid")
    var senderid: String? = null

    @SerializedName("serverurl")
    var serverurl: String = ""
}
