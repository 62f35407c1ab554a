/*
 * Serializable record for one action with permission-related fields; every field has a default, so
 * decoding tolerates absent keys.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class ActionInfo(
    val act: String = "",
    val perm: String? = null,
    val allowed: Boolean = false,
    val deny: String? = null,
    val required: List<String> = emptyList(),
    val money: Boolean = false
)
