package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** Vaqtinchalik panel havolasi. */
@Serializable
data class WebLink(val url: String = "", val expires: Long = 0)
