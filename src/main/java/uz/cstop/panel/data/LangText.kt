package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** A text in both interface languages. */
@Serializable
data class LangText(
    val ru: String = "",
    val uz: String = "",
)
