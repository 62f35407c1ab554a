package uz.cstop.panel.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Serverlar bilan ishlash: ro'yxat, karta, live holat, harakatlar, vazifalar va konsol. */
class ServersRepo(private val c: ApiClient) {

    /** Serverlar ro'yxati. */
    suspend fun list(): List<Server> = c.call(ListSerializer(Server.serializer())) { it.servers() }

    /** Bitta serverning kartasi. */
    suspend fun card(id: Long): Server = c.call(Server.serializer()) { it.server(id) }

    /** Serverning joriy (live) holati. */
    suspend fun live(id: Long): Live = c.call(Live.serializer()) { it.live(id) }

    /** Server uchun mavjud harakatlar ro'yxati. */
    suspend fun actions(id: Long): List<ActionInfo> = c.call(ListSerializer(ActionInfo.serializer())) { it.actions(id) }

    /**
     * Server harakatini ishga tushiradi. `idemKey` berilsa, so'rov [ApiClient.money] orqali shu kalit
     * bilan yuboriladi; `null` bo'lsa — oddiy [ApiClient.call] orqali kalitsiz.
     */
    suspend fun act(id: Long, act: String, fields: JsonObject = JsonObject(emptyMap()), idemKey: String? = null): ActionResult =
        if (idemKey != null) c.money(ActionResult.serializer()) { it.action(id, act, c.body(fields), idemKey) }
        else c.call(ActionResult.serializer()) { it.action(id, act, c.body(fields), null) }

    /** Bitta vazifaning holati. */
    suspend fun task(id: Long, taskId: Long): TaskInfo = c.call(TaskInfo.serializer()) { it.task(id, taskId) }

    /** Konsol sessiyasini yaratadi (standart tana bilan). */
    suspend fun consoleSession(id: Long): ConsoleSession =
        c.call(ConsoleSession.serializer()) { it.consoleSession(id, c.body()) }

    /**
     * Konsol maslahatlari. Javobdagi `rules` va `commands` massivlari element-element dekodlanadi,
     * buzilgan elementlar tashlab yuboriladi, buyruqsiz guruhlar chiqarib tashlanadi.
     * Javob JSON-obyekt bo'lmasa — bo'sh [Hints].
     */
    suspend fun hints(id: Long): Hints {
        // Anything other than a JSON object, such as an array or primitive at the root, yields an
        // empty Hints instead of an error. Failures inside c.raw itself are not caught here.
        val root = c.raw { it.consoleHints(id) } as? JsonObject ?: return Hints()
        // Massiv bo'lmasa — bo'sh ro'yxat; dekodlanmagan elementlar o'tkazib yuboriladi.
        fun <T> list(el: JsonElement?, ser: KSerializer<T>): List<T> =
            (el as? JsonArray).orEmpty().mapNotNull {
                // The catch covers each element separately, so one malformed rule or group drops
                // only itself, and the rest of the array still decodes.
                try {
                    c.json.decodeFromJsonElement(ser, it)
                } catch (e: Exception) {
                    // Returning null makes mapNotNull discard the element. Example: three rules
                    // where the second fails give a list of two.
                    null
                }
            }
        // A missing "rules" key, or one that is not an array, gives an empty list.
        val raw = list(root["rules"], HintRule.serializer())
        // Buyruqlari bo'sh guruhlar tashlab yuboriladi.
        val groups = list(root["commands"], CmdGroup.serializer()).filter { it.commands.isNotEmpty() }
        // Groups are filtered only after decoding, so a group that decodes with no commands is
        // dropped too.
        return Hints(raw, groups)
    }
}
