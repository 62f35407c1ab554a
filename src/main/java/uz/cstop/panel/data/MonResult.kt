/*
 * Decoded result whose fields all have defaults, so absent keys give a null id, false flags and an
 * empty message; geoFailed is read from the key geo_failed.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MonResult(
    val id: Long? = null,
    val created: Boolean = false,
    @SerialName("geo_failed")  val geoFailed: Boolean = false,
    val message: String = "",
    val terminated: Boolean = false,
)
