package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of checking a monitoring claim: ok, or why not (reason, e.g. "token_not_found", with the
 * hostname the server shows now), a text to show, and a fresh token when the old one was replaced.
 */
@Serializable
data class ClaimVerify(
    val ok: Boolean = false,
    @SerialName("new_token") val newToken: String = "",
    val reason: String = "",
    val hostname: String = "",
    val text: String = "",
)
