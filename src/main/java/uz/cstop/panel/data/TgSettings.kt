package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Telegram display settings. */
@Serializable
data class TgSettings(
    @Serializable(FlexInt::class) val photo: Int = 1,
    @SerialName("show_map") @Serializable(FlexInt::class) val showMap: Int = 1,
    @SerialName("show_votes") @Serializable(FlexInt::class) val showVotes: Int = 1,
    @SerialName("show_link") @Serializable(FlexInt::class) val showLink: Int = 1,
    @Serializable(FlexInt::class) val buttons: Int = 1,
    @SerialName("show_chart") @Serializable(FlexInt::class) val showChart: Int = 0,
    @SerialName("show_players") @Serializable(FlexInt::class) val showPlayers: Int = 0,
    @SerialName("brand_text") val brandText: String = "",
    @SerialName("hide_brand") @Serializable(FlexInt::class) val hideBrand: Int = 0,
    val color: String = "",
)
