/*
 * Serializable event record whose fields all have defaults, so JSON lacking a key decodes to zero
 * or an empty string; catLabel and typeLabel read the cat_label and type_label keys.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val id: Long = 0,
    val at: Long = 0,
    val type: String = "",
    val cat: String = "",
    val msg: String = "",
    val actor: String = "",
    val via: String = "",
    @SerialName("cat_label") val catLabel: String = "",
    @SerialName("type_label") val typeLabel: String = "",
)
