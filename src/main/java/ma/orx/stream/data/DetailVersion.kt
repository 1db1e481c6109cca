/*
 * One selectable version of an item, with its label and episode numbers.
 */
package ma.orx.stream.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the JSON key "default" into isDefault.
 */
data class DetailVersion(
    val id: String = "",
    val label: String = "",
    val episodes: List<Int> = emptyList(),
    @SerializedName("default") val isDefault: Boolean = false
)
