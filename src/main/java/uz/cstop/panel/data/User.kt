/*
 * Holds one user account for kotlinx.serialization; every property has a default, so JSON missing
 * any key still decodes.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property names are used as JSON keys, except isAdmin, which reads and writes "is_admin".
 */
@Serializable
data class User(
    val id: Long = 0,
    val login: String = "",
    val name: String = "",
    val email: String = "",
    val balance: Double = 0.0,
    val currency: String = "UZS",
    val language: String = "ru",
    val theme: String = "",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val telegram: Boolean = false,
    val services: List<String> = emptyList()
)
