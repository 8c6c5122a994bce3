/*
 * Gson maps the JSON fields type_id and type_name onto this id and name pair.
 */
package com.welratec.dvir.model

import com.google.gson.annotations.SerializedName

data class Type(
    @SerializedName("type_id")
    val typeId: Int,
    @SerializedName("type_name")
    val typeName: String
)
