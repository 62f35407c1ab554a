/*
 * Holds fps, slot, RAM and disk limit settings for kotlinx.serialization; any key missing from the
 * input takes the default given here.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two nullable defaults stay null when absent, while the lists and step sizes always hold a
 * value.
 */
@Serializable
data class Limits(
    val fps: List<Int> = emptyList(),
    @SerialName("fps_default") val fpsDefault: Int? = null,
    val slots: List<Int> = listOf(12, 32),
    val ram: List<Int> = listOf(512, 2048),
    @SerialName("ram_step") val ramStep: Int = 256,
    val disk: List<Int> = listOf(512, 2048),
    @SerialName("disk_step") val diskStep: Int = 512,
    @SerialName("disk_default") val diskDefault: Int? = null,
)
