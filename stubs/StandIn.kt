// Stand-in for the panel's API server (and the game-server nodes and update site behind it), which
// can't be had here: a real HTTP server on 127.0.0.1 answering from in-memory state. It is built
// with the tests and used by them and by the start, never by the app. ../shared/API.md is its spec.
package stubs

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

object StandIn {
    val server = MockWebServer()
    private var base: String? = null
    internal val state = State()

    /** Starts the server once; returns its base URL, e.g. http://127.0.0.1:40123. */
    @Synchronized
    fun start(): String = base ?: run {
        server.dispatcher = Routes
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        "http://127.0.0.1:${server.port}".also { base = it }
    }

    /** The base URL that every URL the stand-in hands out starts with. */
    internal val self: String get() = base!!

    // Test-facing controls: plain values only, since tests run in Robolectric's class loader.

    /** Ends every session of [login], as signing out everywhere on the website does; returns how many. */
    @Synchronized
    fun endSessions(login: String): Long {
        val gone = state.sessions.filter { it.account.login == login }
        state.sessions -= gone.toSet()
        return gone.size.toLong()
    }

    /** Signs [login] in on another phone named [device], as the user does there. */
    @Synchronized
    fun signInElsewhere(login: String, device: String) {
        signIn(state, state.accounts.first { it.login == login }, device)
    }

    /** Makes the update site announce [versionCode]; [mandatory] raises min_version_code to it. */
    @Synchronized
    fun announceUpdate(versionCode: Long, versionName: String, mandatory: Boolean) {
        state.release = Release(versionCode.toInt(), versionName, if (mandatory) versionCode.toInt() else 0)
    }

    /** Sets [login]'s balance. Funds come from the website's top-up, which is not rebuilt: only tests call this. */
    @Synchronized
    fun setBalance(login: String, amount: Double) {
        state.accounts.first { it.login == login }.balance = amount
    }

    /**
     * Sets game server [id] paid for 30 days or unpaid, and running or stopped. Payment is the
     * billing's and the website's: only tests call this.
     */
    @Synchronized
    fun setServer(id: Long, paid: Boolean, running: Boolean) {
        val s = state.servers.first { it.id == id }
        s.paidUntil = if (paid) now() + 30 * 86400 else null
        s.setRunning(running)
    }

    /** The game-server order offers only [games] (slugs, e.g. "cs16"); none offers every game. */
    @Synchronized
    fun orderGames(vararg games: String) {
        state.money.offered.clear()
        state.money.offered += games
    }

    /** The network loses the answer to the next request to [path] (e.g. /app/v1/order), after the server has handled it. */
    @Synchronized
    fun dropNextReply(path: String) {
        state.drop = path
    }

    /** The network loses every answer to [path] until this is called with null. */
    @Synchronized
    fun dropReplies(path: String?) {
        state.lost = path
    }

    /** The next answer to [path] arrives [ms] later, after the server has handled it (a slow network). */
    @Synchronized
    fun slowNextReply(path: String, ms: Long) {
        state.slow = path to ms
    }

    /** The node of game server [id] closes its open consoles, starting the WebSocket close handshake. */
    @Synchronized
    fun closeConsoles(id: Long) {
        state.servers.first { it.id == id }.feeds.toList().forEach { it.close(1001, "node restart") }
    }

    object Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(StandIn) {
            val r = Req(request)
            val reply = if (r.path.startsWith("/app/v1/")) api(r) else updateSite(r, state) ?: mapImages(r, state) ?: telegramBot(r, state) ?: projectImage(r, state) ?: hostingPanel(r, state) ?: gameNode(r, state) ?: r.notFound()
            if (r.path == state.drop) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST).also { state.drop = null }
            if (r.path == state.lost) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            val late = state.slow?.takeIf { it.first == r.path }?.second?.also { state.slow = null } ?: 0
            reply.socket?.let { MockResponse().withWebSocketUpgrade(it) } ?: MockResponse().setResponseCode(reply.status)
                .setHeader("Content-Type", reply.type).setBody(Buffer().write(reply.body))
                .setHeadersDelay(late, java.util.concurrent.TimeUnit.MILLISECONDS)
        }

        private fun api(r: Req): Reply {
            if (r.on("POST", "auth/login")) return login(r, state)
            val s = state.sessions.find { it.token == r.token }
                ?: return fail(401, "token", r.t("Сессия завершена, войдите снова", "Sessiya tugadi, qaytadan kiring"))
            s.lastUsedAt = now()
            r.session = s
            // A repeated Idempotency-Key gets the answer stored for it, not a second run.
            val key = r.header("Idempotency-Key")?.let { "${s.token} ${r.method} ${r.path} $it" }
            key?.let { state.replies[it] }?.let { return it }
            val reply = areas.firstNotNullOfOrNull { it(r, state) } ?: r.notFound()
            if (key != null) state.replies[key] = reply
            return reply
        }

        /** Each area's routes for a signed-in request; each gives null for a path that is not its own. */
        private val areas: List<(Req, State) -> Reply?> = listOf(
            ::account,
            ::servers,
            ::assistant,
            ::sections,
            ::nodeApi,
            ::kb,
            ::telegram,
            ::projects,
            ::monitoring,
            ::money,
            ::web,
            ::serverSections,
        )
    }
}

/** The stand-in's whole state: one demo account and what it owns. */
internal class State {
    var nextId = 1L
    val accounts = mutableListOf(
        Account(nextId++, "demo", "demo1234", "Demo Player", "demo@example.com", "ru",
            listOf("game_hosting", "web_hosting", "telegram_bot"))
    )
    val sessions = mutableListOf<Session>()
    val replies = HashMap<String, Reply>()
    var release = Release(38, "0.23.0", 0) // the version the app has: no update
    val servers = demoServers(accounts.first()).toMutableList()
    val kb = Kb()
    val telegram = Telegram(accounts[0])
    val projects = Projects(this)
    val monitoring = MonState()
    val money = Money()
    var drop: String? = null // the path whose next answer the network loses
    var lost: String? = null // the path whose every answer the network loses
    var slow: Pair<String, Long>? = null // the path whose next answer comes late, and how many ms
    val web = Hosting(this)
    val ai = Assistants()
    val sections = Sections(this)
    init { signIn(this, accounts[0], "Samsung Galaxy A54") } // the demo account is also signed in on another phone
}

/** An answer; one with a [socket] upgrades the request to a WebSocket that the listener serves. */
internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
                     val socket: okhttp3.WebSocketListener? = null)

/** One request, with its body read once and the helpers the routes use. */
internal class Req(rec: RecordedRequest) {
    val method: String = rec.method ?: ""
    val url = rec.requestUrl!!
    val path: String = url.encodedPath
    val parts: List<String> = path.removePrefix("/app/v1/").split('/')
    private val headers = rec.headers
    val body: ByteArray = rec.body.readByteArray()
    val json: JsonObject = String(body).let { t ->
        runCatching { Json.parseToJsonElement(t).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    val token: String? = header("Authorization")?.removePrefix("Bearer ")?.trim()
    lateinit var session: Session

    fun header(name: String): String? = headers[name]

    /** Matches method and the path after /app/v1/; a `*` segment matches any one segment. */
    fun on(m: String, pattern: String): Boolean {
        val p = pattern.split('/')
        return method == m && p.size == parts.size && p.indices.all { p[it] == "*" || p[it] == parts[it] }
    }

    fun str(key: String): String = (json[key] as? JsonPrimitive)?.contentOrNull ?: ""
    fun t(ru: String, uz: String): String = if (header("Accept-Language") == "uz") uz else ru
    fun notFound() = fail(404, "not_found", t("Не найдено", "Topilmadi"))
    fun invalid(fields: Map<String, String>) =
        fail(422, "validation", t("Проверьте поля", "Maydonlarni tekshiring"), mapOf("fields" to fields))
}

internal fun now(): Long = System.currentTimeMillis() / 1000

internal fun ok(data: Any? = emptyMap<String, Any>()) = reply(200, mapOf("ok" to true, "data" to data))

internal fun fail(status: Int, code: String, message: String, details: Map<String, Any?>? = null) =
    reply(status, mapOf("ok" to false, "error" to mapOf("code" to code, "message" to message, "details" to details)))

/** Takes [price] from the signed-in account's balance, a money move named [label]; gives the API's no_funds error, taking nothing, when it falls short. */
internal fun charge(r: Req, price: Double, label: String = ""): Reply? {
    val a = r.session.account
    if (a.balance < price) return fail(402, "no_funds", r.t("Недостаточно средств на балансе", "Balansda mablag‘ yetarli emas"),
        mapOf("need" to price - a.balance))
    a.balance -= price
    charged(r, price, label)
    return null
}

internal fun reply(status: Int, body: Any?) = Reply(status, js(body).toString().toByteArray())

/** Plain values (maps, lists, strings, numbers, booleans) as JSON; null map entries are left out. */
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.filterValues { it != null }.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> error("no JSON form for ${v::class}")
}

// The update site: latest.json in the app's UpdateInfo shape, and the package file it names.
internal class Release(val code: Int, val name: String, val minCode: Int) {
    val apk: ByteArray = "stand-in package, version $code\n".toByteArray()
}

internal fun updateSite(r: Req, st: State): Reply? {
    val rel = st.release
    return when {
        r.method == "GET" && r.path == "/mobile/android/latest.json" -> reply(200, mapOf(
            "version_code" to rel.code, "version_name" to rel.name,
            "url" to "${StandIn.self}/mobile/android/panel-${rel.code}.apk", "size" to rel.apk.size,
            "sha256" to MessageDigest.getInstance("SHA-256").digest(rel.apk).joinToString("") { "%02x".format(it) },
            "min_version_code" to rel.minCode,
            "notes_ru" to "Версия ${rel.name}", "notes_uz" to "${rel.name} versiyasi",
        ))
        r.method == "GET" && r.path == "/mobile/android/panel-${rel.code}.apk" ->
            Reply(200, rel.apk, "application/vnd.android.package-archive")
        else -> null
    }
}
