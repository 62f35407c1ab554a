package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Jonli monitoring holati.
 *
 * - `enabled`: live yoqilganmi
 * - `strictIp`: token faqat berilgan IP'dan
 * - `token`: live token
 * - `pluginVer`: plugin versiyasi
 * - `lastSeen`: oxirgi ko'rilgan vaqt yoki null
 * - `lastError`: oxirgi xato
 */
@Serializable
data class MonLive(
    val enabled: Boolean = false,
    @SerialName("strict_ip") val strictIp: Boolean = false,
    val token: String = "",
    @SerialName("plugin_ver") val pluginVer: String = "",
    @SerialName("last_seen") val lastSeen: Long? = null,
    @SerialName("last_error") val lastError: String = "",
) {
    // Token va boshqa maydonlar chiqarilmaydi
    override fun toString(): String {
        // Only the enabled flag is printed, so logging or string-formatting this object never
        // exposes the token, IP setting, plugin version, last-seen time or last error text.
        return "MonLive(enabled=$enabled)"
    }
}
