/*
 * Holds one component record decoded by kotlinx.serialization, mapping the keys released_at and
 * size_mb onto camelCase properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty, zero or false values; only sizeMb
 * accepts null.
 */
@Serializable
data class Component(
    val id: Long = 0,
    val slug: String = "",
    val kind: String = "",
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val cores: String = "",
    val conflicts: String = "",
    val default: Boolean = false,
    @SerialName("released_at") val releasedAt: String = "",
    @SerialName("size_mb") val sizeMb: Double? = null,
)
