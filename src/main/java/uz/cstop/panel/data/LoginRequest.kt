/*
 * Serializable login payload whose platform defaults to "android" when a caller omits it.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device: String,
    val platform: String = "android",
)
