/*
 * Holds a claim's state, token and optional expiry as serializable data.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, and the "expires_at" key maps to expiresAt.
 */
@Serializable
data class Claim(
    val state: String = "",
    val token: String = "",
    @SerialName("expires_at") val expiresAt: Long? = null,
)
