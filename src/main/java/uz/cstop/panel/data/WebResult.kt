/*
 * Serializable web operation result whose missing keys decode to a null id or empty strings.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class WebResult(
    val id: Long? = null,
    val status: String = "",
    val message: String = "",
    val password: String = "",
    val url: String = "",
) {
    /**
     * Omits message, password and url from the printed form.
     */
    override fun toString(): String = "WebResult(id=$id, status=$status)"
}
