package com.caldelio.weighmytruck.services

import com.google.gson.Gson

object CustomGsonConverter {
    private val gson = Gson()

    /**
     * The object's fields as form fields under their @SerializedName names, each value as text;
     * @Transient fields are left out.
     */
    fun serializeToMap(data: Any): Map<String, String> =
        gson.toJsonTree(data).asJsonObject.entrySet().associate { it.key to it.value.asString }
}
