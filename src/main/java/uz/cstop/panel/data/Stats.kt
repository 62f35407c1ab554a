/*
 * Serializable stats record whose defaults let input with missing keys still decode; monitoringId
 * reads the snake_case monitoring_id key.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val downtime: Downtime = Downtime(),
    val online: OnlineStat = OnlineStat(),
    @SerialName("monitoring_id") val monitoringId: Long? = null,
    val promo: List<Promo> = emptyList(),
)
