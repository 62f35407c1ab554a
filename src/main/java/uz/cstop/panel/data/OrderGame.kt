/*
 * Data for one orderable game, decoded with kotlinx.serialization.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes instead of failing.
 */
@Serializable
data class OrderGame(
    val id: Long = 0,
    val game: String = "",
    val plan: String = "",
    val limits: Limits = Limits(),
    val accent: String = "",
    val components: List<Component> = emptyList(),
    val presets: List<Preset> = emptyList(),
)
