// Stand-in API, game servers part (API.md §2 and §3): the list and the card, live state, the
// actions and their tasks, the events, the metrics, the map list, and the console (hints, session
// and the node's WebSocket), for game servers that a node would run and that can't be had here.
// A server here is its state: it starts and stops, changes maps and answers a few console
// commands (status, bot_add, bot_kick, say, changelevel). It also serves the site's map thumbnails.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A rented game server. Other areas add the fields they need (billing, files, co-owners, ...). */
internal class GameServer(
    val id: Long, val owner: Account, var name: String, val game: String, val plan: String, var address: String,
    var map: String, val maps: List<String>, val slots: Int, val ramMb: Int, val ssdMb: Int, var build: List<String>,
) {
    var paidUntil: Long? = null // unpaid until the billing (or a test) sets it
    var status = "stopped"
    var locked = false
    var usedMb = ssdMb / 4
    val perms = mutableListOf("power", "console_read", "console_send", "cfg_read", "backup", "files", "db", "renew", "network", "schedule")
    val createdAt = now() - 40 * 86400
    var startedAt = 0L
    val bots = mutableListOf<String>()
    val events = mutableListOf<GameEvent>()
    val tasks = mutableListOf<Task>()
    val samples = mutableListOf<Map<String, Any>>()
    val console = mutableListOf<String>()
    val consoleKeys = HashMap<String, Boolean>() // session key -> write
    val feeds = mutableListOf<WebSocket>()

    val paid: Boolean get() = (paidUntil ?: 0) > now()
    val running: Boolean get() = status == "running"

    fun can(perm: String) = perm in perms

    fun json(r: Req) = mapOf(
        "id" to id, "name" to name, "status" to status, "state_text" to stateText(r), "hang" to false,
        "game" to mapOf("slug" to game, "plan" to plan), "address" to address, "map" to map,
        "players" to bots.size, "bots" to bots.size, "max_players" to slots, "slots" to slots,
        "fps_real" to (if (running) 1000 else null), "role" to "owner", "perms" to perms, "locked" to locked,
        "billing" to mapOf("paid_until" to paidUntil, "days_left" to paidUntil?.let { ((it - now()) / 86400).coerceAtLeast(0) },
            "unpaid" to !paid),
        "node" to mapOf("name" to "node-1"), "created_at" to createdAt, "ram_mb" to ramMb, "ssd_mb" to ssdMb,
        "build" to mapOf("slug" to build[0], "version" to build[1], "title" to build[2]),
        "players_online" to bots.map { mapOf("name" to it, "score" to 0, "time" to now() - startedAt, "bot" to true) },
    )

    private fun stateText(r: Req) = when {
        !paid -> r.t("Не оплачен", "To‘lanmagan")
        running -> r.t("Работает", "Ishlamoqda")
        else -> r.t("Остановлен", "To‘xtatilgan")
    }

    /** Starts or stops the game: the bots join or leave, the console tells it. */
    fun setRunning(on: Boolean) {
        if (on == running) return
        status = if (on) "running" else "stopped"
        bots.clear()
        if (on) {
            startedAt = now()
            bots += listOf("[BOT] Alpha", "[BOT] Bravo")
            log(listOf("Server started: $name", "Map \"$map\" loaded", "2 bots joined the game"))
        } else {
            log(listOf("Server shutting down"))
            feeds.forEach { it.send(frame("error", "code" to "offline")) }
        }
    }

    /** Appends [lines] to the console, each with the server's log stamp, and streams them to open consoles. */
    fun log(lines: List<String>) {
        val stamped = lines.map { "L ${STAMP.format(Instant.now().atZone(ZoneId.of("Asia/Tashkent")))}: $it" }
        console += stamped
        if (console.size > 500) console.subList(0, console.size - 500).clear()
        stamped.forEach { line -> feeds.forEach { it.send(frame("line", "text" to line)) } }
    }

    fun event(st: State, type: String, cat: String, msg: String, actor: String) {
        events += GameEvent(st.nextId++, now(), type, cat, msg, actor)
    }

    /** A node task that has run; [failed] tasks carry the error as their result. */
    fun task(st: State, type: String, result: String, failed: Boolean = false): Long =
        Task(st.nextId++, type, if (failed) "failed" else "done", result).also { tasks += it }.id

    /** Runs a console command on the running game and gives its output. */
    fun exec(st: State, cmd: String, actor: String): List<String> {
        val word = cmd.substringBefore(' ')
        val arg = cmd.substringAfter(' ', "").trim()
        val out = when (word) {
            "status" -> listOf("hostname: $name", "map: $map", "players: ${bots.size} ($slots max)") + bots.mapIndexed { i, b -> "#${i + 1} \"$b\"" }
            "bot_add" -> if (bots.size >= slots) listOf("Server is full") else {
                val b = "[BOT] " + BOT_NAMES.first { n -> "[BOT] $n" !in bots }
                bots += b
                listOf("$b connected")
            }
            "bot_kick" -> listOf("Kicked ${bots.size} bots").also { bots.clear() }
            "say" -> listOf("Console: $arg")
            "kick" -> consoleKick(this, arg)
            "changelevel" -> if (arg in maps) {
                event(st, "map", "power", "$map → $arg", actor)
                map = arg
                listOf("Changing level to $arg")
            } else listOf("changelevel: map '$arg' not found")
            else -> listOf("Unknown command \"$word\"")
        }
        event(st, "cmd", "console", cmd, actor)
        log(out)
        return out
    }

    companion object {
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss")
        val BOT_NAMES = listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliett",
            "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor", "Whiskey", "Xray")
    }
}

internal class GameEvent(val id: Long, val at: Long, val type: String, val cat: String, val msg: String, val actor: String) {
    fun json(r: Req) = mapOf("id" to id, "at" to at, "type" to type, "cat" to cat, "msg" to msg, "actor" to actor, "via" to "app",
        "cat_label" to (CATS[cat]?.let { r.t(it.first, it.second) } ?: cat),
        "type_label" to (TYPES[type]?.let { r.t(it.first, it.second) } ?: type))

    companion object {
        val CATS = mutableMapOf("power" to ("Питание" to "Quvvat"), "console" to ("Консоль" to "Konsol"), "build" to ("Сборка" to "Yig‘ma"))
        val TYPES = mutableMapOf("created" to ("Сервер создан" to "Server yaratildi"), "start" to ("Запуск" to "Ishga tushirish"),
            "stop" to ("Остановка" to "To‘xtatish"), "restart" to ("Перезапуск" to "Qayta ishga tushirish"),
            "map" to ("Смена карты" to "Xaritani almashtirish"), "cmd" to ("Команда консоли" to "Konsol buyrug‘i"))
    }
}

internal class Task(val id: Long, val type: String, val status: String, val result: String) {
    fun json() = mapOf("id" to id, "type" to type, "status" to status, "done" to (status == "done"),
        "failed" to (status == "failed"), "result" to result)
}

/** One act of POST servers/{id}/actions/{act}: the permission it needs, its body's fields, whether it costs money, and its work. */
internal class Act(val perm: String, val fields: List<String> = emptyList(), val money: Boolean = false,
                   val run: (Req, State, GameServer) -> Reply)

private val serverActs = mapOf(
    "start" to Act("power") { r, st, s -> power(r, st, s, "start") },
    "stop" to Act("power") { r, st, s -> power(r, st, s, "stop") },
    "restart" to Act("power") { r, st, s -> power(r, st, s, "restart") },
    "map" to Act("power", listOf("map"), run = ::changeMap),
    "send" to Act("console_send", listOf("cmd")) { r, st, s ->
        if (!s.running) offline(r) else ok(mapOf("act" to "send", "message" to s.exec(st, r.str("cmd"), r.session.account.login).joinToString("\n")))
    },
)

/** The acts that the actions endpoint knows, by name: an area adds its own map of acts to this list. */
internal val actSets: List<Map<String, Act>> = listOf(
    serverActs,
    sectionActs,
    ownerActs,
)

/** The demo account's servers: unpaid and stopped, as rented servers whose term has run out. */
internal fun demoServers(owner: Account) = listOf(
    GameServer(7, owner, "Demo Public", "cs16", "Start", "127.0.0.1:27015", "de_dust2",
        listOf("de_dust2", "de_inferno", "de_nuke", "de_train", "cs_assault", "aim_map"), 20, 1024, 5120, listOf("rehlds", "3.13", "ReHLDS 3.13")),
    GameServer(8, owner, "Demo Arena CS2", "cs2", "Pro", "127.0.0.1:27016", "de_mirage",
        listOf("de_mirage", "de_dust2", "de_inferno", "de_ancient", "de_anubis"), 12, 4096, 40960, listOf("cs2", "1.40", "Counter-Strike 2")),
    GameServer(9, owner, "Demo Source DM", "css", "Start", "127.0.0.1:27017", "de_dust2",
        listOf("de_dust2", "de_inferno", "dm_lockdown"), 24, 1024, 10240, listOf("css", "9540945", "Counter-Strike: Source")),
).onEach { s ->
    s.events += GameEvent(0, s.createdAt, "created", "build", s.build[2], owner.login)
    s.log(listOf("Unknown command \"hlep\"", "Server stopped: the rental term has ended"))
}

/** The signed-in account's server named by the path's second segment. */
internal fun serverOf(r: Req, st: State): GameServer? =
    st.servers.find { it.id == r.parts.getOrNull(1)?.toLongOrNull() && it.owner === r.session.account }

/** The game-server routes for a signed-in request, or null when the path is not one of them. */
internal fun servers(r: Req, st: State): Reply? {
    if (r.parts[0] != "servers") return null
    if (r.on("GET", "servers")) return ok(st.servers.filter { it.owner === r.session.account }.map { it.json(r) })
    val s = serverOf(r, st) ?: return r.notFound()
    return when {
        r.on("GET", "servers/*") -> ok(s.json(r))
        r.on("GET", "servers/*/live") -> live(r, s)
        r.on("GET", "servers/*/actions") -> ok(actSets.flatMap { it.entries }.map { (name, a) ->
            val deny = if (s.locked) "locked" else if (!s.can(a.perm)) "no_right" else null
            mapOf("act" to name, "perm" to a.perm, "allowed" to (deny == null), "deny" to deny, "required" to a.fields, "money" to a.money)
        })
        r.on("POST", "servers/*/actions/*") -> {
            val act = actSets.firstNotNullOfOrNull { it[r.parts[3]] } ?: return null
            val missing = act.fields.filter { r.str(it).isBlank() }
            when {
                s.locked -> fail(403, "locked", r.t("Сервер заблокирован администратором", "Server administrator tomonidan bloklangan"))
                !s.can(act.perm) -> fail(403, "no_right", r.t("Нет права на это действие", "Bu amalga huquq yo‘q"))
                missing.isNotEmpty() -> r.invalid(missing.associateWith { r.t("Обязательное поле", "Majburiy maydon") })
                else -> act.run(r, st, s)
            }
        }
        r.on("GET", "servers/*/tasks/*") -> s.tasks.find { it.id == r.parts[3].toLongOrNull() }?.let { ok(it.json()) } ?: r.notFound()
        r.on("GET", "servers/*/events") -> {
            val before = r.url.queryParameter("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val q = r.url.queryParameter("q").orEmpty()
            val cat = r.url.queryParameter("cat").orEmpty()
            ok(s.events.filter { it.id < before && (cat.isEmpty() || it.cat == cat) && (q.isEmpty() || q in it.msg || q in it.type) }
                .sortedByDescending { it.id }.take(40).map { it.json(r) })
        }
        r.on("GET", "servers/*/metrics") -> {
            val from = now() - (r.url.queryParameter("hours")?.toLongOrNull() ?: 24) * 3600
            ok(s.samples.filter { (it["ts"] as Long) >= from })
        }
        r.on("POST", "servers/*/files") && r.str("op") == "maps" -> ok(mapOf("task_id" to s.task(st, "maps", s.maps.joinToString("\n"))))
        r.on("GET", "servers/*/console/hints") -> ok(hints(r))
        r.on("POST", "servers/*/console/session") -> {
            if (!s.can("console_read")) return fail(403, "no_right", r.t("Нет права на консоль", "Konsolga huquq yo‘q"))
            val key = UUID.randomUUID().toString().replace("-", "")
            s.consoleKeys[key] = s.can("console_send") && !s.locked
            ok(mapOf("url" to "${StandIn.self.replaceFirst("http", "ws")}/app/v1/servers/${s.id}/console/ws?key=$key",
                "write" to s.consoleKeys[key], "expires" to now() + 600))
        }
        r.on("GET", "servers/*/console/ws") -> {
            val write = s.consoleKeys[r.url.queryParameter("key")] ?: return fail(403, "denied", "bad key")
            Reply(101, ByteArray(0), socket = ConsoleFeed(s, write, r.url.queryParameter("tail") != "0", r.session.account.login))
        }
        else -> null
    }
}

private fun offline(r: Req) = fail(409, "offline", r.t("Сервер не запущен", "Server ishga tushirilmagan"))

private fun unpaid(r: Req) = fail(402, "unpaid", r.t("Сервер не оплачен: продлите аренду, чтобы запустить его",
    "Server to‘lanmagan: uni ishga tushirish uchun ijarani uzaytiring"))

private fun accepted(act: String, r: Req, task: Long) =
    ok(mapOf("act" to act, "message" to r.t("Команда принята", "Buyruq qabul qilindi"), "task_id" to task, "reload" to true))

private fun power(r: Req, st: State, s: GameServer, act: String): Reply {
    if (act != "stop" && !s.paid) return unpaid(r)
    if (act == "stop" && !s.running) return accepted(act, r, s.task(st, act, r.t("Сервер уже остановлен", "Server allaqachon to‘xtatilgan"), true))
    if (act == "start" && s.running) return accepted(act, r, s.task(st, act, r.t("Сервер уже запущен", "Server allaqachon ishlamoqda"), true))
    if (act == "restart") s.setRunning(false)
    s.setRunning(act != "stop")
    s.event(st, act, "power", "", r.session.account.login)
    return accepted(act, r, s.task(st, act, when (act) {
        "stop" -> r.t("Сервер остановлен", "Server to‘xtatildi")
        "start" -> r.t("Сервер запущен", "Server ishga tushirildi")
        else -> r.t("Сервер перезапущен", "Server qayta ishga tushirildi")
    }))
}

private fun changeMap(r: Req, st: State, s: GameServer): Reply {
    if (!s.paid) return unpaid(r)
    val map = r.str("map").trim()
    if (map !in s.maps) return accepted("map", r, s.task(st, "map", r.t("Карты $map нет на сервере", "Serverda $map xaritasi yo‘q"), true))
    s.event(st, "map", "power", "${s.map} → $map", r.session.account.login)
    s.map = map
    if (s.running) s.log(listOf("Changing level to $map"))
    return accepted("map", r, s.task(st, "map", r.t("Карта сменена на $map", "Xarita $map ga almashtirildi")))
}

private fun live(r: Req, s: GameServer): Reply {
    val on = s.running
    val cpu = if (on) 6.0 + s.bots.size * 2.5 else 0.0
    val mem = if (on) 320 + s.bots.size * 12 else 0
    val (netIn, netOut, kbIn, kbOut) = s.node.traffic()
    // The node's agent keeps one sample a minute while the game runs: the metrics are these.
    if (on && s.samples.lastOrNull()?.let { now() - (it["ts"] as Long) >= 60 } != false)
        s.samples += mapOf("ts" to now(), "cpu" to cpu, "mem" to mem, "players" to s.bots.size, "in" to kbIn, "out" to kbOut)
    return ok(mapOf(
        "status" to s.status, "state_text" to (s.json(r)["state_text"]), "hang" to false, "cpu_pct" to cpu, "mem_mb" to mem,
        "mem_limit" to s.ramMb, "used_mb" to s.usedMb, "disk_limit" to s.ssdMb, "over_quota" to (s.usedMb > s.ssdMb),
        "seen_at" to now(), "net_in_mb" to netIn, "net_out_mb" to netOut, "fps_real" to (if (on) 1000 else null), "pending_tasks" to 0, "tps" to (if (on) 100.0 else null),
        "protected_until" to s.paidUntil?.takeIf { s.paid }?.let { Instant.ofEpochSecond(it).toString() },
    ))
}

private fun hints(r: Req) = mapOf(
    "rules" to listOf(
        mapOf("re" to "Unknown command", "level" to "warn", "title" to r.t("Неизвестная команда", "Noma’lum buyruq"),
            "what" to r.t("Сервер не знает такой команды.", "Server bunday buyruqni bilmaydi."),
            "fix" to r.t("Проверьте написание или возьмите команду из кнопок над строкой ввода.",
                "Yozilishini tekshiring yoki buyruqni kiritish qatori ustidagi tugmalardan oling.")),
        mapOf("re" to "/map '.*' not found/", "level" to "err", "title" to r.t("Карты нет на сервере", "Serverda xarita yo‘q"),
            "what" to r.t("Такой карты нет в папке maps.", "maps papkasida bunday xarita yo‘q."),
            "fix" to r.t("Выберите карту из списка «Сменить карту» или загрузите её в maps.",
                "«Xaritani almashtirish» ro‘yxatidan tanlang yoki uni maps ga yuklang.")),
    ),
    "commands" to listOf(
        mapOf("color" to "#4CAF50", "commands" to listOf(
            mapOf("cmd" to "status", "label" to "status", "desc" to r.t("Кто на сервере и какая карта", "Serverda kim bor va qaysi xarita")),
            mapOf("cmd" to "say ", "label" to "say", "desc" to r.t("Сообщение всем игрокам", "Barcha o‘yinchilarga xabar")),
        )),
        mapOf("color" to "#FF9800", "commands" to listOf(
            mapOf("cmd" to "bot_add", "label" to "bot_add", "desc" to r.t("Добавить бота", "Bot qo‘shish")),
            mapOf("cmd" to "bot_kick", "label" to "bot_kick", "desc" to r.t("Убрать всех ботов", "Barcha botlarni chiqarish")),
        )),
    ),
)

private fun frame(type: String, vararg fields: Pair<String, Any?>) = js(mapOf("type" to type, *fields)).toString()

/** The node's side of one console WebSocket: hello, the tail, then the live lines; it runs the commands sent. */
private class ConsoleFeed(val s: GameServer, val write: Boolean, val tail: Boolean, val login: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(StandIn) {
            webSocket.send(frame("hello", "write" to write))
            if (tail) webSocket.send(frame("batch", "lines" to s.console.takeLast(200)))
            if (!s.running) webSocket.send(frame("error", "code" to "offline"))
            s.feeds += webSocket
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        if ((o["type"] as? JsonPrimitive)?.contentOrNull != "cmd") return
        val cmd = (o["text"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        synchronized(StandIn) {
            when {
                !write -> webSocket.send(frame("denied", "why" to "read_only"))
                !s.running -> webSocket.send(frame("error", "code" to "offline"))
                cmd.isNotEmpty() -> s.exec(StandIn.state, cmd, login)
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        synchronized(StandIn) { s.feeds -= webSocket }
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        synchronized(StandIn) { s.feeds -= webSocket }
    }
}

/** The site's map thumbnails (GET /assets/maps/<game>/<map>.jpg) for the maps the servers have: one plain picture. */
internal fun mapImages(r: Req, st: State): Reply? {
    val m = Regex("/assets/maps/[a-z0-9]+/([^/]+)\\.jpg").matchEntire(r.path) ?: return null
    if (r.method != "GET" || st.servers.none { m.groupValues[1] in it.maps }) return null
    return Reply(200, mapPicture, "image/jpeg")
}

private val mapPicture: ByteArray by lazy {
    val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = java.awt.Color(0x4A, 0x5D, 0x3A); fillRect(0, 0, 320, 180); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}
