/*
 * Database access details for kotlinx.serialization; every property has a default, so absent keys
 * still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DbAccess(
    val exists: Boolean = false,
    @SerialName("host_local") val hostLocal: String = "",
    @SerialName("host_external") val hostExternal: String = "",
    val port: Int? = null,
    val name: String = "",
    val password: String = "",
)
