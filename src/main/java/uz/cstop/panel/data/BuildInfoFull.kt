/*
 * Holds one serializable record that groups core and addon numbers, text, catalog components,
 * presets and two permission flags.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; the two flags read
 * snake_case keys.
 */
@Serializable
data class BuildInfoFull(
    val core: Long = 0,
    val addons: List<Long> = emptyList(),
    val text: String = "",
    val catalog: List<Component> = emptyList(),
    val presets: List<Preset> = emptyList(),
    @SerialName("can_change") val canChange: Boolean = false,
    @SerialName("can_reinstall") val canReinstall: Boolean = false,
)
