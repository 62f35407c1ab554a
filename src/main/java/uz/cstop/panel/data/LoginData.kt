/*
 * Serializable login response; every field has a default, so missing JSON keys yield an empty
 * token, zero id and default User.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val token: String = "",
    @SerialName("token_id") val tokenId: Long = 0,
    val user: User = User(),
)
