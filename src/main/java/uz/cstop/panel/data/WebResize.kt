package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** Resize paneli ma'lumotlari. */
@Serializable
data class WebResize(
    val cur: WebPick = WebPick(),        // hozirgi
    val used: WebPick = WebPick(),       // band
    val floor: WebPick = WebPick(),      // minimal
    val max: WebPick = WebPick(),        // maksimal
    val was: Double = 0.0,               // avvalgi qiymat
    val days: Int = 0,                   // kun
)
