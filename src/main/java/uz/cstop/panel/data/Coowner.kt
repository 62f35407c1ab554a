package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serverning qo'shimcha egasi. perms — unga berilgan ruxsatlar. */
@Serializable
data class Coowner(
    @SerialName("user_id") val userId: Long = 0L,
    val login: String = "",
    val perms: List<String> = emptyList(),
    val since: Long? = null,
)
