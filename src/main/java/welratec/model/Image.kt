/*
 * Gson root for images, split into drop and pick_up lists.
 */
package welratec.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class Image(

    @SerializedName("drop")
    val drop: ArrayList<DropItem>,

    @SerializedName("pick_up")
    val pickUp: ArrayList<PickUpItem>
)
