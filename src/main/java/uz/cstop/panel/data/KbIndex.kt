package uz.cstop.panel.data

import kotlinx.serialization.Serializable

// Компактный индекс поиска
@Serializable
data class KbIndex(
    val s: String = "",   // slug
    val c: String = "",   // category
    val t: String = "",   // title
    val g: String = "",   // tags
    val e: String = ""    // excerpt
)
