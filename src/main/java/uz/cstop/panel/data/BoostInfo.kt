package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Joriy Boost holati
@Serializable
data class BoostInfo(
    val position: BoostPos? = null,
    @SerialName("blocked_country") val blockedCountry: String = "",
    val mode: String = "",
    val hours: Int = 0,
)
