/*
 * Serializable attribute with Russian and Uzbek labels under the label_ru and label_uz keys, plus
 * a value; any field missing from the input decodes as an empty string.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectAttr(
    @SerialName("label_ru") val labelRu: String = "",
    @SerialName("label_uz") val labelUz: String = "",
    val value: String = "",
)
