/*
 * Serializable quota record whose fields all default, so decoding tolerates absent keys.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class AiQuota(
    val left: Int = 0,
    val unlimited: Boolean = false,
    val plan: String = "",
)
