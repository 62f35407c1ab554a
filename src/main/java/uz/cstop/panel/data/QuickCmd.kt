/*
 * Serializable command entry whose three strings default to empty, so absent fields still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class QuickCmd(
    val cmd: String = "",
    val label: String = "",
    val desc: String = ""
)
