/*
 * Serializable holder for three PluginItem lists plus an optional Long and an Int.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates any absent key.
 */
@Serializable
data class Plugins(
    val at: Long? = null,
    val bad: Int = 0,
    val meta: List<PluginItem> = emptyList(),
    val modules: List<PluginItem> = emptyList(),
    val plugins: List<PluginItem> = emptyList(),
)
