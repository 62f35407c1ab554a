package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tarif joy holati — Slots.slots[] elementi.
 * position — 1=chap, 2=o'ng.
 */
@Serializable
data class Slot(
    val position: Int = 0,
    val taken: Boolean = false,
    @SerialName("server_name") val serverName: String = "",
    val mine: Boolean = false,
    @SerialName("end_at") val endAt: String? = null,
    val side: String = "",
) {
    /** 1=chap, 2=o'ng. position bo'lmasa side bo'yicha aniqlanadi, aks holda 0. */
    val pos: Int get() = when {
        // An explicit positive position wins even if side disagrees; side is read only when
        // position is zero or negative.
        position > 0 -> position
        side == "left" -> 1
        side == "right" -> 2
        else -> 0
    }
}
