/*
 * Holds one described setting as a kotlinx.serialization data class for decoding and encoding.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes, and only unitUz is read
 * from the differently named key "unit_uz".
 */
@Serializable
data class CvarRef(
    val key: String = "",
    val type: String = "text",
    val group: String = "",
    val min: Double? = null,
    val max: Double? = null,
    val unit: String? = null,
    @SerialName("unit_uz") val unitUz: String? = null,
    val choices: List<String> = emptyList(),
    val re: Boolean = false,
    val ru: String = "",
    val uz: String = ""
)
