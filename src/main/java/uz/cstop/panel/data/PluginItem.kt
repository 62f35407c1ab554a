/*
 * Serializable plugin entry; absent JSON keys take defaults, with ok defaulting to true.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class PluginItem(
    val name: String = "",
    val version: String = "",
    val ok: Boolean = true,
    val file: String = "",
)
