/*
 * Gson data holder for one map entry: field names map to snake_case JSON keys, and only defaultMap
 * is a var, so it can change after parsing.
 */
package welratec.model

import com.google.gson.annotations.SerializedName
import com.welratec.dvir.model.Keys
import com.welratec.dvir.model.Type

data class MapTypeItem(
    @SerializedName("default_map")
    var defaultMap: Boolean,
    @SerializedName("keys")
    val keys: Keys,
    @SerializedName("map_id")
    val mapId: Int,
    @SerializedName("map_name")
    val mapName: String,
    @SerializedName("map_src")
    val mapSrc: String,
    @SerializedName("types")
    val types: List<Type>
)
