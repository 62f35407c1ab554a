/*
 * Describes one device entry that kotlinx.serialization decodes, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode without error.
 */
@Serializable
data class Device(
    val id: Long = 0,
    val device: String = "",
    val platform: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("last_used_at") val lastUsedAt: Long = 0,
    @SerialName("last_ip") val lastIp: String = "",
    val current: Boolean = false,
)
