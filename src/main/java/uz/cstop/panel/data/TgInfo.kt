/*
 * Holds serialized link, chat, subscription and feature state, with defaults so that any missing
 * key yields an unlinked, empty record.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TgInfo(
    val ready: Boolean = false,
    val bot: String = "",
    val linked: Boolean = false,
    val username: String = "",
    val lang: String = "ru",
    @SerialName("link_url") val linkUrl: String = "",
    val dm: TgChat? = null,
    val groups: List<TgChat> = emptyList(),
    val subscriptions: List<TgSub> = emptyList(),
    val features: Map<String, TgFeature> = emptyMap(),
    @SerialName("free_user") val freeUser: Boolean = false,
    val limits: TgLimits = TgLimits(),
    @SerialName("allow_foreign") val allowForeign: Boolean = false,
) {
    /**
     * Gives false both when the key is absent and when its entry is not active.
     */
    fun has(feature: String): Boolean = features[feature]?.active == true
    /**
     * Puts the direct chat first when present, then the groups, and rebuilds the list on every
     * read.
     */
    val chats: List<TgChat> get() = listOfNotNull(dm) + groups
}
