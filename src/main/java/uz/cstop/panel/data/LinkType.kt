/*
 * Serializable link type; every field has a default, so objects missing keys still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkType(
    val slug: String = "",
    val label: String = "",
    val placeholder: String = "",
    @SerialName("vip_only") val vipOnly: Boolean = false,
)
