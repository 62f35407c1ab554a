package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Server write / data / assistant endpoints, on top of the existing [ApiClient]. */
class OwnerRepo(private val c: ApiClient) {
    suspend fun schedules(id: Long) = c.call(Schedules.serializer()) { it.schedules(id) }
    suspend fun config(id: Long) = c.call(ConfigInfo.serializer()) { it.config(id) }
    suspend fun billing(id: Long) = c.call(BillingInfo.serializer()) { it.billing(id) }
    suspend fun network(id: Long) = c.call(NetworkInfo.serializer()) { it.network(id) }
    suspend fun hltv(id: Long) = c.call(HltvInfo.serializer()) { it.hltv(id) }
    suspend fun coowners(id: Long) = c.call(Coowners.serializer()) { it.coowners(id) }
    /**
     * Queries shorter than three characters after trimming return an empty list without a request;
     * the trimmed text is what gets sent.
     */
    suspend fun users(id: Long, q: String) =
        if (q.trim().length < 3) emptyList()
        else c.call(ListSerializer(String.serializer())) { it.users(id, q.trim()) }

    /** Server File Manager: submits an async file task and returns its task id. */
    suspend fun filesTask(id: Long, body: JsonObject): Long {
        val d = c.raw { it.filesTask(id, c.body(body)) }
        // A reply that is not an object, lacks task_id, or holds a non-numeric value fails as a
        // parse error with status 200, since the HTTP call itself succeeded.
        return ((d as? JsonObject)?.get("task_id") as? JsonPrimitive)?.content?.toLongOrNull()
            ?: throw ApiException("parse", "", 200)
    }

    /** Opens a console session for the File-Manager terminal. */
    suspend fun filesSession(id: Long): ConsoleSession =
        c.call(ConsoleSession.serializer()) { it.filesSession(id, c.body()) }

    // Assistant
    suspend fun assistant(id: Long, chat: Long? = null) =
        c.call(Assistant.serializer()) { it.assistant(id, chat) }
    /**
     * Returns only the task id; the answer itself is fetched afterwards through aiStatus with that
     * id.
     */
    suspend fun aiAsk(id: Long, q: String, chat: Long?): Long {
        val d = c.raw { it.aiAsk(id, c.body(buildJsonObject {
            // The chat key is left out entirely when chat is null, rather than sent as null.
            put("q", q); chat?.let { ch -> put("chat", ch) }
        })) }
        val obj = d as? JsonObject
        // The task id may come back under either key.
        return listOf("task", "task_id").firstNotNullOfOrNull { key ->
            (obj?.get(key) as? JsonPrimitive)?.content?.toLongOrNull()
        } ?: throw ApiException("parse", "", 200)
    }
    suspend fun aiStatus(id: Long, task: Long, after: Int) =
        c.call(AiStatus.serializer()) { it.aiStatus(id, task, after) }
    /** Runs the assistant operation [op] with the given body and returns the raw reply. */
    suspend fun aiOp(id: Long, op: String, body: JsonObject): JsonElement =
        c.raw { it.aiOp(id, op, c.body(body)) }
    /** Tops up through the money call, passing [key] along with the request. */
    suspend fun aiTopup(id: Long, sum: Double, key: String) =
        c.money(JsonElement.serializer()) {
            // Unlike aiOp, this goes through the money call and passes key as an extra argument.
            it.aiOp(id, "topup", c.body(buildJsonObject { put("sum", sum) }), key)
        }

    /** Saves the language setting on the server. */
    suspend fun saveLanguage(lang: String) {
        // The raw reply is discarded; only a thrown error signals failure.
        c.raw { it.saveMe(c.body(buildJsonObject { put("language", lang) })) }
    }
}
