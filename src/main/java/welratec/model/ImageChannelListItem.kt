/*
 * Gson model pairing a channel name with that channel's image entries.
 */
package welratec.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class ImageChannelListItem(

    @SerializedName("channel_name")
    val channelName: String = "",

    @SerializedName("image_list")
    val imageList: ArrayList<ImageListItem>
)
