/*
 * Gson model of one image, with its time and path both kept as strings.
 */
package welratec.model

import com.google.gson.annotations.SerializedName

data class ImageListItem(

    @SerializedName("image_time")
    val imageTime: String = "",

    @SerializedName("image_path")
    val imagePath: String = ""
)
