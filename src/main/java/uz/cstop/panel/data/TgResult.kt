/*
 * Serializable result record; every field has a default, so absent keys still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class TgResult(
    val message: String = "",
    val until: Long? = null,
    val foreign: Boolean = false,
    val result: String = ""
)
