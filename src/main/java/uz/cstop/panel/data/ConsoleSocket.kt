package uz.cstop.panel.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Jonli konsol — real WebSocket. Polling emas: server qatorlar
 * uzluksiz oqadi. Ulanish uzilsa 15 sek dan keyin avto qayta ulanadi.
 *
 * Himoyalar:
 *  - har urinish o'rtasida kamida 15 sek (serverga urilmaslik)
 *  - FATAL ro'yxatidagi ruxsat/token/yo'q-server kabi
 *    doimiy xatoda TO'XTAYDI (cheksiz ulanish bo'lmasin)
 */
class ConsoleSocket(
    private val serverId: Long,
    private val repo: ServersRepo,
    private val client: ApiClient,
    private val scope: CoroutineScope,
) {
    data class Line(val text: String, val kind: Kind)
    enum class Kind { LOG, REPLY, MINE, SYSTEM }
    enum class State { CONNECTING, ONLINE, OFFLINE, WAITING, FAILED }

    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines

    private val _state = MutableStateFlow(State.CONNECTING)
    val state: StateFlow<State> = _state

    private val _write = MutableStateFlow(false)   // ruxsat/rol o'zgarsa UI yangilanadi
    val write: StateFlow<Boolean> = _write

    /** Tarjima kaliti ("denied_…"/"error_…") yoki xato kodi. "hello" kelganda tozalanadi. */
    val notice = MutableStateFlow<String?>(null)

    private var ws: WebSocket? = null
    private var loop: Job? = null
    /**
     * Volatile because stop() may run on another thread than the loop reading it.
     */
    @Volatile private var closedByUs = false   // stop() chaqirdikmi (UI yopilganmi) — qayta ulanmaslik
    private var gotTail = false                // server allaqachon to'liq tail berdimi (ikki marta oqmasin)
    private var lastConnectAt = 0L

    fun start() {
        // A second start() while the loop runs is a no-op, so only one connection loop exists.
        if (loop?.isActive == true) return
        closedByUs = false
        loop = scope.launch { connectLoop() }
    }

    fun stop() {
        closedByUs = true
        loop?.cancel()
        ws?.close(1000, null)
        ws = null
    }

    /** Komanda yuborish. Ruxsat bo'lmasa/ulanmagan bo'lsa false. */
    fun send(text: String): Boolean {
        val socket = ws ?: return false
        // Checked per send because "hello" can revoke write after the session granted it.
        if (!_write.value) return false
        val sent = socket.send(buildJsonObject {
            put("type", "cmd"); put("text", text)
        }.toString())
        // Echoed only when OkHttp accepted the frame into its queue; it does not mean the server
        // received it.
        if (sent) add(Line("> $text", Kind.MINE))   // yuborilgan komanda ham ro'yxatda ko'rinsin
        return sent
    }

    /** Ulanish → oqim → uzilsa kutib qayta ulanish. Doimiy xatoda tugaydi. */
    private suspend fun connectLoop() {
        while (!closedByUs) {
            // 15 sek cheklovi: tez uzilib-ulanishda serverga urilmaymiz
            val wait = lastConnectAt + RECONNECT_MS - System.currentTimeMillis()
            // The first pass waits nothing since lastConnectAt is 0; later passes wait out the
            // rest of RECONNECT_MS, e.g. a drop 4 s after connecting waits 11 s.
            if (wait > 0) { _state.value = State.WAITING; delay(wait) }
            // Stamped before the session request, so a failed request also counts as an attempt
            // and the next pass is throttled.
            lastConnectAt = System.currentTimeMillis()
            _state.value = State.CONNECTING

            val session = try {
                repo.consoleSession(serverId)   // panel-API orqali sessiya URL olinadi
            } catch (e: ApiException) {
                notice.value = e.code
                // A code in FATAL ends the loop for good; only a new start() after it returns
                // retries.
                if (e.code in FATAL) { _state.value = State.FAILED; return }
                _state.value = State.WAITING
                continue
            }
            _write.value = session.write
            // Qayta ulanishda tail qayta yuborilmasin
            val wsUrl = if (gotTail) session.url + (if ('?' in session.url) "&" else "?") + "tail=0"
                        else session.url

            val closed = CompletableDeferred<Unit>()
            ws = client.http.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                // The node's close is answered, so the handshake ends in onClosed.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.complete(Unit) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed.complete(Unit) }
            })
            // Suspends until the socket closes or fails; either path completes the same deferred,
            // so a failure is treated like a normal close.
            closed.await()
            ws = null
            if (closedByUs) return
            // OFFLINE set by an "offline" error is kept so the UI can tell a stopped server from a
            // dropped link.
            if (_state.value != State.OFFLINE) _state.value = State.WAITING
            // loop boshiga qaytib, 15 sek kutib qayta ulanadi
        }
    }

    private fun handle(text: String) {
        val e = try {
            client.json.parseToJsonElement(text).jsonObject
        } catch (_: Exception) { return }
        fun s(k: String) = (e[k] as? JsonPrimitive)?.contentOrNull
        // Messages without a string "type", unparsable text, or an unknown type are ignored.
        when (s("type") ?: return) {
            "hello" -> {
                // Haqiqiy ulanish tasdig'i shu xabar bilan keladi.
                _write.value = s("write") == "true"
                _state.value = State.ONLINE
                notice.value = null   // ulanish tiklandi → bannerni o'chir
            }
            "batch" -> {                          // tail: bir nechta qator birdaniga keladi
                val lines = (e["lines"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
                gotTail = true                    // keyingi ulanishlarda tail so'ramaymiz
                _state.value = State.ONLINE
                addAll(lines.map { Line(it, Kind.LOG) })
            }
            "line" -> s("text")?.let { _state.value = State.ONLINE; add(Line(it, Kind.LOG)) }
            "reply" -> s("text")?.let { add(Line(it, Kind.REPLY)) }   // panel javobi
            "denied" -> { notice.value = "denied_" + (s("why") ?: ""); return }
            "error" -> {
                val code = s("code") ?: ""
                notice.value = "error_$code"
                if (code == "offline") _state.value = State.OFFLINE
                return
            }
        }
    }

    private fun add(l: Line) = addAll(listOf(l))
    /**
     * Keeps at most MAX_LINES, dropping the oldest: 1490 lines plus a 20-line batch leaves the
     * newest 1500.
     */
    private fun addAll(l: List<Line>) {
        if (l.isEmpty()) return
        // The socket's thread and the sender's add at once: update merges each into the latest list.
        _lines.update { cur -> (cur + l).let { merged -> if (merged.size > MAX_LINES) merged.takeLast(MAX_LINES) else merged } }
    }

    private companion object {
        const val MAX_LINES = 1500
        const val RECONNECT_MS = 15_000L   // ishonchlilik chegarasi
        // Qayta ulanish befoyda — FAILED holatida to'xtaymiz
        val FATAL = setOf("no_right", "not_found", "service_off", "auth", "token", "no_host")
    }
}
