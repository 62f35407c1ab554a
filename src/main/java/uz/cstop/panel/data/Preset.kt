/*
 * Serializable preset record whose fields all have defaults, so absent keys decode as empty
 * strings, zero or an empty list.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Preset(
    val name: String = "",
    val hint: String = "",
    val core: Long = 0,
    val addons: List<Long> = emptyList(),
    val desc: String = "",
)
