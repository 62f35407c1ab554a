package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so a payload missing any key still decodes instead of
 * failing.
 */
@Serializable
data class WebAccess(
    val host: String = "",
    val url: String = "",
    val login: String = "",
    val password: String = ""
) {
    // Only the login goes into the string form; the password is left out.
    override fun toString(): String = "WebAccess(login=$login)"
}
