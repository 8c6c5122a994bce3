/*
 * Holds three strings that Gson fills from the JSON fields app_id, app_key and map_key.
 */
package com.welratec.dvir.model

import com.google.gson.annotations.SerializedName

data class Keys(
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("map_key")
    val mapKey: String
)
