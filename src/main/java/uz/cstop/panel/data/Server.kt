package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Сервер модели.
 * Барча поляларда default бор — JSON'да йўқ бўлса, default олинади.
 */
@Serializable
data class Server(
    val id: Long = 0,
    val name: String = "",
    /** Каноник ҳолат (масалан, "suspended"). */
    val status: String = "",
    /** Одамга кўринадиган ҳолат (state_text). */
    @SerialName("state_text") val stateText: String = "",
    val hang: Boolean = false,
    val game: Game = Game(),
    val address: String = "",
    val map: String? = null,
    val players: Int? = null,
    val bots: Int? = null,
    @SerialName("max_players") val maxPlayers: Int? = null,
    val slots: Int? = null,
    @SerialName("fps_real") val fpsReal: Int? = null,
    /** Менинг ролим шу серверда. */
    val role: String = "",
    /** Ҳозириги user учун эффектив рухсатлар рўйхати. */
    val perms: List<String> = emptyList(),
    val locked: Boolean = false,
    val billing: Billing = Billing(),
    val node: NodeInfo? = null,
    @SerialName("created_at") val createdAt: Long? = null,
    @SerialName("ram_mb") val ramMb: Int? = null,
    @SerialName("ssd_mb") val ssdMb: Int? = null,
    val build: BuildInfo? = null,
    /** Онлайн ўйинчилар рўйхати (raw JSON). */
    @SerialName("players_online") val playersOnline: List<JsonElement> = emptyList(),
    val events: List<Event> = emptyList(),
    /** Image and software names of the installed build, when the server reports them. */
    val image: String = "",
    val software: String = "",
    /** Player statistics: the plan's cap and the per-player rows that the tops read. */
    val meta: ServerMeta? = null,
) {
    /** Тўлов тўланмаган ёки suspended ҳолатдаги сервер. */
    val needsRenew: Boolean get() = billing.unpaid || status == "suspended"

    /** Сервер учун рухсат борми. */
    fun can(perm: String): Boolean = perms.contains(perm)
}
