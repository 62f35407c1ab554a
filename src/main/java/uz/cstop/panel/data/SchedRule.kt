/*
 * Holds one schedule rule as a kotlinx serializable record; every field has a default, so decoding
 * accepts missing keys, and several fields map to snake_case names.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unless input says otherwise, days is 0x7F with the seven low bits set, and next_run and last_run
 * stay null.
 */
@Serializable
data class SchedRule(
    val id: Long = 0,
    val kind: String = "",
    val enabled: Boolean = true,
    val mode: String = "daily",
    val days: Int = 0x7F,
    val at: String = "05:00",       // HH:MM
    @SerialName("every_min") val everyMin: Int = 0,
    val payload: String = "",
    @SerialName("wait_empty") val waitEmpty: Boolean = false,
    @SerialName("wait_max") val waitMax: Int = 120,
    val warn: Boolean = false,
    @SerialName("next_run") val nextRun: Long? = null,
    @SerialName("last_run") val lastRun: Long? = null,
)
