/*
 * Models a JSON record of flags, port, address, delay range, name limit, options, cap and price,
 * decoded with kotlinx.serialization.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Missing keys take the defaults shown, snake_case keys map through SerialName, and opts stays raw
 * JSON, becoming JsonNull when absent.
 */
@Serializable
data class HltvInfo(
    val supported: Boolean = false,
    val ready: Boolean = false,
    val on: Boolean = false,
    val port: Int? = null,
    val address: String = "",
    val delay: Int = 30,
    @SerialName("delay_min") val delayMin: Int = 10,
    @SerialName("delay_max") val delayMax: Int = 300,
    val max: Int = 0,
    val name: String = "",
    @SerialName("name_max") val nameMax: Int = 31,
    val opts: JsonElement = JsonNull,
    val cap: Int = 0,
    val price: Double = 0.0,
    val paid: Boolean = false,
    @SerialName("staff_only") val staffOnly: Boolean = false,
)
