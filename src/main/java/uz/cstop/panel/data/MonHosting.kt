package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** Хостинг для Mon */
@Serializable
data class MonHosting(
    val id: Long = 0,
    val status: String = "",
    val locked: Boolean = false,
    val days: Int? = null,
)
