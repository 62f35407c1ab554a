package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** Reference catalogue: named cvar groups and the known cvars. */
@Serializable
data class CfgReference(
    val groups: Map<String, LangText> = emptyMap(),
    val cvars: List<CvarRef> = emptyList(),
)
