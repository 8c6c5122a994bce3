/*
 * Gson data holder pairing an id with a list of ImageChannelListItem.
 */
package welratec.model

import com.google.gson.annotations.SerializedName

data class PickUpItem(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("channels")
    val channelList: ArrayList<ImageChannelListItem>
)
