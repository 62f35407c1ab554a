/*
 * Describes a config response decoded from JSON; every field has a default, so keys missing from
 * the JSON still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * motd stays an untyped JsonElement and is JsonNull when absent; hasRegamedll is the only flag
 * that defaults to true.
 */
@Serializable
data class ConfigInfo(
    val reference: CfgReference = CfgReference(),
    val motd: JsonElement = JsonNull,
    val build: String = "",
    @SerialName("has_regamedll") val hasRegamedll: Boolean = true,
    @SerialName("can_write") val canWrite: Boolean = false,
    @SerialName("can_rcon") val canRcon: Boolean = false,
)
