/*
 * Gson model of one drop entry: its id and its image channels.
 */
package welratec.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class DropItem(

    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("channels")
    val channelList: ArrayList<ImageChannelListItem>
)
