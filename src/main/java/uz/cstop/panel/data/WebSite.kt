/*
 * Holds one hosted web site's state as kotlinx.serialization decodes it, covering billing, expiry,
 * credit, limits, usage, access, resize and events, with snake_case JSON keys mapped through
 * SerialName.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON fall back to it. ownBuild defaults
 * to true, unlike the other flags, and expiry, grace, access and resize data stay null when
 * absent.
 */
@Serializable
data class WebSite(
    val id: Long = 0,
    val domain: String = "",
    val url: String = "",
    val status: String = "",
    val free: Boolean = false,
    val ssl: Boolean = false,
    val locked: Boolean = false,
    @SerialName("price_month") val priceMonth: Double = 0.0,
    @SerialName("billing_off") val billingOff: Boolean = false,
    @SerialName("expires_at") val expiresAt: Long? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    val expired: Boolean = false,
    @SerialName("grace_until") val graceUntil: Long? = null,
    @SerialName("on_credit") val onCredit: Boolean = false,
    @SerialName("suspend_reason") val suspendReason: String = "",
    @SerialName("panel_open") val panelOpen: Boolean = false,
    @SerialName("own_build") val ownBuild: Boolean = true,
    val unlimited: Boolean = false,
    val credit: WebCredit = WebCredit(),
    val limits: WebSiteLimits = WebSiteLimits(),
    val usage: WebUsage = WebUsage(),
    val ftp: WebAccess? = null,
    val panel: WebAccess? = null,
    val resize: WebResize? = null,
    val events: List<WebEvent> = emptyList()
) {
    // A site has a term only when it is neither free nor exempt from billing.
    val hasTerm: Boolean get() = !billingOff && !free
}
