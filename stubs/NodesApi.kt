// Stand-in for a game server's node side channels (API.md §3b and §3c), which run on the hosting's
// node machines and can't be had here. The file manager: an in-memory tree per server (server.cfg
// and a few files of the mod's folder) with a trash, the earlier versions of each file, and chunked
// upload. The firewall sidecar: the node's protection counters, the addresses blocked by hand, the
// players on the game (a few people join whenever it starts) with the connection log that
// server.cfg's `log on` turns on, and kick; plus the panel's firewall tasks that stand in when the
// sidecar is not there (server 9's node runs none). Sessions hand out node URLs that point back at
// the stand-in; the node checks the key in its URL. It also keeps the game's traffic counters.
package stubs

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap

/** A file (its bytes) or a folder (no bytes) of a server's tree, with its modification time. */
internal class Entry(var data: ByteArray?, var mtime: Long = now())

/** What was deleted: the entry at [from] and everything under it, keyed by the path below [from]. */
internal class Trashed(val label: String, val from: String, val entries: Map<String, Entry>, val at: Long) {
    val size: Long get() = entries.values.sumOf { (it.data?.size ?: 0).toLong() }
}

/** Someone playing on the game: [num] is the game's user id, which kick takes. */
internal class Player(val num: Int, val nick: String, val steam: String, val ip: String, val ping: Int, val loss: Int) {
    var since = now()
}

/** A server's node: its file tree and its firewall sidecar. */
internal class GameNode(val s: GameServer) {
    val tree = sortedMapOf<String, Entry>() // path below the mod's folder -> entry; the root "" is the folder itself
    val trash = mutableListOf<Trashed>()
    val hist = HashMap<String, MutableList<Pair<Long, ByteArray>>>() // path -> (label, earlier text), oldest first
    val uploads = HashMap<String, ByteArrayOutputStream>() // upload id -> bytes so far
    var labels = 1 // trash labels given so far
    val sidecar = s.id != 9L
    val flood24 = 1520L
    val top = listOf("203.0.113.7" to 940L, "198.51.100.23" to 580L)
    val recent = listOf("203.0.113.7")
    val blocks = mutableListOf<String>()
    val players = mutableListOf<Player>()
    val conn = mutableListOf<String>()
    private var joinedFor = 0L // the start of the game's run that the players joined
    private var netAt = 0L
    var netIn = 0.0 // MB received since the game started
    var netOut = 0.0

    init {
        val ago = now() - 86400
        put("server.cfg", cfg(s.name, 20))
        hist["server.cfg"] = mutableListOf(ago to cfg(s.name, 30).toByteArray())
        put("motd.txt", "Добро пожаловать на ${s.name}!\n")
        put("mapcycle.txt", s.maps.joinToString("\n", postfix = "\n"))
        tree["maps"] = Entry(null, ago)
        s.maps.forEach { tree["maps/$it.bsp"] = Entry(ByteArray(2048) { b -> (b * 31).toByte() }, ago) }
        tree["addons"] = Entry(null, ago)
        tree["addons/plugins.ini"] = Entry("admin.amxx\nadminchat.amxx\nmapsmenu.amxx\n".toByteArray(), ago)
        trash += Trashed("${ago}-1", "motd_old.txt", mapOf("" to Entry("Старое приветствие\n".toByteArray(), ago)), now() - 3600 * 20)
    }

    private fun cfg(name: String, timelimit: Int) =
        "hostname \"$name\"\nsv_password \"\"\nmp_timelimit $timelimit\nmp_friendlyfire 0\nsv_maxspeed 320\n"

    private fun put(path: String, text: String) { tree[path] = Entry(text.toByteArray()) }

    val logs: Boolean get() = tree["server.cfg"]?.data?.let { String(it) }?.lines()?.any { it.trim() == "log on" } == true

    /** The players come when the game starts (those whose address is not blocked) and leave when it stops. */
    fun sync() {
        if (s.running && joinedFor != s.startedAt) {
            joinedFor = s.startedAt
            players.toList().forEach { leave(it) }
            listOf(Player(11, "Sardor", "STEAM_0:1:51204", "10.20.30.41", 35, 0), Player(12, "Timur", "STEAM_0:0:77813", "203.0.113.7", 190, 6))
                .filter { it.ip !in blocks }.forEach { p ->
                    players += p
                    if (logs) conn += "${stamp()}: \"${p.nick}<${p.num}><${p.steam}><>\" connected, address \"${p.ip}:27005\""
                }
        }
        if (!s.running) { players.toList().forEach { leave(it) }; joinedFor = 0 }
    }

    private fun leave(p: Player) {
        players -= p
        if (logs) conn += "${stamp()}: \"${p.nick}<${p.num}><${p.steam}><CT>\" disconnected"
    }

    private fun stamp() = "L " + GameServer.STAMP.format(Instant.now().atZone(ZoneId.of("Asia/Tashkent")))

    /** The sidecar's status: `key=value` lines, the players as the game's own status prints them. */
    fun status(): String {
        sync()
        val t = { since: Long -> (now() - since).let { "%02d:%02d".format(it / 60, it % 60) } }
        return buildList {
            add("protect=1"); add("crowdsec=active"); add("logs=${if (logs) 1 else 0}"); add("flood24=$flood24")
            top.forEach { add("top=${it.first} ${it.second}") }
            recent.forEach { add("recent=$it") }
            blocks.forEach { add("block=$it") }
            s.bots.forEachIndexed { i, b -> add("who=#${i + 1} \"$b\" ${i + 1} BOT 0 ${t(s.startedAt)} 0 0") }
            players.forEach { add("who=#${it.num} \"${it.nick}\" ${it.num} ${it.steam} 0 ${t(it.since)} ${it.ping} ${it.loss} ${it.ip}:27005") }
            conn.takeLast(50).forEach { add("conn=$it") }
        }.joinToString("\n")
    }

    fun block(ip: String): String {
        if (!IPV4.matches(ip)) throw NodeError("bad ip")
        if (ip !in blocks) blocks += ip
        players.filter { it.ip == ip }.forEach { leave(it) }
        return "blocked $ip"
    }

    fun unblock(ip: String): String = if (blocks.remove(ip)) "unblocked $ip" else throw NodeError("not blocked")

    fun kick(num: Int?): String {
        sync()
        val p = players.find { it.num == num } ?: throw NodeError("no such player")
        leave(p)
        return "Kicked \"${p.nick}\""
    }

    /** Writes `log on` into server.cfg: the joins after the next start are logged. */
    fun logOn(): String {
        if (!logs) tree["server.cfg"]?.let { e -> keep("server.cfg", e); e.data = e.data!! + "log on\n".toByteArray(); e.mtime = now() }
        return "log on"
    }

    /** Keeps [e]'s text as the file's earlier version, before it changes. */
    fun keep(path: String, e: Entry) {
        val h = hist.getOrPut(path) { mutableListOf() }
        h += maxOf(now(), (h.lastOrNull()?.first ?: 0) + 1) to e.data!!
    }

    /** The traffic counters: each one on the game takes a steady stream, counted while it runs. */
    fun traffic(): List<Double> {
        sync()
        val on = s.running
        val n = s.bots.size + players.size
        val rateIn = if (on) 2.0 + 3.0 * n else 0.0 // KB/s
        val rateOut = if (on) 4.0 + 6.0 * n else 0.0
        val dt = if (netAt == 0L) 0 else now() - netAt
        netAt = now()
        if (!on) { netIn = 0.0; netOut = 0.0 }
        netIn += rateIn * dt / 1024
        netOut += rateOut * dt / 1024
        return listOf(netIn, netOut, rateIn, rateOut)
    }

    companion object {
        val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
        const val CHUNK = 8L * 1024 * 1024
    }
}

/** A node's refusal: its reply says ok=false with this error. */
internal class NodeError(msg: String) : Exception(msg)

private val nodes = WeakHashMap<GameServer, GameNode>()
internal val GameServer.node: GameNode get() = nodes.getOrPut(this) { GameNode(this) }

/** A node session: the server, whether it may write, and when it ends. */
private class Key(val s: GameServer, val write: Boolean, val expires: Long)
private val keys = HashMap<String, Key>()

/** Test-facing: the node machines restart, forgetting every session key they handed out; server [id]'s node looks at its game now. */
object Nodes {
    fun restart() = synchronized(StandIn) { keys.clear() }
    fun sync(id: Long) = synchronized(StandIn) { StandIn.state.servers.first { it.id == id }.node.sync() }
}

private fun session(r: Req, s: GameServer, kind: String, write: Boolean): Reply {
    val key = UUID.randomUUID().toString().replace("-", "")
    keys[key] = Key(s, write, now() + 600)
    return ok(mapOf("url" to "${StandIn.self}/node/$kind/$key", "write" to write, "expires" to now() + 600))
}

/** The panel's routes to the nodes: the sessions and the firewall tasks; null for other paths. */
internal fun nodeApi(r: Req, st: State): Reply? {
    if (r.parts[0] != "servers" || r.parts.size != 3 && r.parts.size != 4) return null
    val s = serverOf(r, st) ?: return null
    return when {
        r.on("POST", "servers/*/files/session") ->
            if (!s.can("cfg_read")) fail(403, "no_right", r.t("Нет права на файлы", "Fayllarga huquq yo‘q"))
            else session(r, s, "files", s.can("files") && !s.locked)
        r.on("POST", "servers/*/firewall/session") ->
            if (!s.node.sidecar) fail(409, "no_host", r.t("Узел не отвечает", "Tugun javob bermayapti"))
            else session(r, s, "fw", !s.locked)
        r.on("POST", "servers/*/firewall") -> {
            val ip = r.str("ip")
            val out = try {
                when (r.str("op")) {
                    "status" -> s.node.status()
                    "block" -> s.node.block(ip)
                    "unblock" -> s.node.unblock(ip)
                    "log_on" -> s.node.logOn()
                    else -> return r.notFound()
                }
            } catch (e: NodeError) {
                return ok(mapOf("task_id" to s.task(st, "fw_" + r.str("op"), e.message!!, true)))
            }
            ok(mapOf("task_id" to s.task(st, "fw_" + r.str("op"), out)))
        }
        else -> null
    }
}

/** A node's own answer: a NodeReply, not the API's envelope. */
private fun nodeReply(out: String = "", error: String? = null, status: Int = 200) =
    reply(status, mapOf("ok" to (error == null), "out" to out, "enc" to "utf-8", "error" to (error ?: "")))

/** The node side channels, at /node/{files|fw}/{key}/{op}; null for other paths. */
internal fun gameNode(r: Req, st: State): Reply? {
    val p = r.path.removePrefix("/").split('/')
    if (p.size != 4 || p[0] != "node" || r.method != "POST") return null
    val k = keys[p[2]]?.takeIf { it.expires > now() } ?: return nodeReply(error = "denied", status = 403)
    val node = k.s.node
    return try {
        when (p[1]) {
            "fw" -> {
                val ip = r.str("ip")
                nodeReply(when (p[3]) {
                    "status" -> node.status()
                    "block" -> node.block(ip)
                    "unblock" -> node.unblock(ip)
                    "kick" -> node.kick(r.str("id").toIntOrNull())
                    else -> return null
                })
            }
            "files" -> if (p[3] == "upload") upload(r, node, k.write) else files(r, node, k.write, p[3]) ?: return null
            else -> null
        }
    } catch (e: NodeError) {
        nodeReply(error = e.message)
    }
}

private fun files(r: Req, n: GameNode, write: Boolean, op: String): Reply? {
    val path = r.str("path").trim('/')
    val name = r.str("name")
    val t = n.tree
    fun under(dir: String) = t.keys.filter { it == dir || it.startsWith("$dir/") }
    fun parentOk(pth: String) = pth.substringBeforeLast('/', "").let { it.isEmpty() || t[it]?.data == null && it in t }
    if (op in setOf("write", "mkdir", "rename", "delete", "restore", "trash_clear") && !write) throw NodeError("Нет права менять файлы")
    val out = when (op) {
        "list" -> {
            if (path.isNotEmpty() && (t[path] ?: throw NodeError("Нет такой папки")).data != null) throw NodeError("Это не папка")
            t.filterKeys { it.substringBeforeLast('/', "") == path && it.isNotEmpty() }.map { (k, e) ->
                "${if (e.data == null) 'd' else 'f'}|${k.substringAfterLast('/')}|${e.data?.size ?: 0}|${e.mtime}"
            }.joinToString("\n")
        }
        "read" -> String(t[path]?.data ?: throw NodeError("Нет такого файла"))
        "write" -> {
            val text = Base64.getDecoder().decode(r.str("body"))
            val e = t[path]
            if (e == null) { if (!parentOk(path)) throw NodeError("Нет такой папки"); t[path] = Entry(text) }
            else { if (e.data == null) throw NodeError("Это папка"); n.keep(path, e); e.data = text; e.mtime = now() }
            "saved"
        }
        "mkdir" -> {
            if (path in t) throw NodeError("Такое имя уже есть")
            if (!parentOk(path)) throw NodeError("Нет такой папки")
            t[path] = Entry(null); "ok"
        }
        "rename" -> {
            if (path !in t) throw NodeError("Нет такого файла")
            if (name.isBlank() || '/' in name) throw NodeError("Недопустимое имя")
            val to = (path.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }) + name
            if (to in t) throw NodeError("Такое имя уже есть")
            under(path).forEach { k -> t[to + k.removePrefix(path)] = t.remove(k)!! }
            n.hist.remove(path)?.let { n.hist[to] = it }
            "ok"
        }
        "delete" -> {
            if (path.isEmpty() || path !in t) throw NodeError("Нет такого файла")
            val moved = under(path).associate { k -> k.removePrefix(path) to t.remove(k)!! }
            n.trash += Trashed("${now()}-${++n.labels}", path, moved, now())
            "ok"
        }
        "trash" -> n.trash.joinToString("\n") { "${it.label}|${it.from}|${it.size}|${it.at}" }
        "restore" -> {
            val item = n.trash.find { it.label == name } ?: throw NodeError("В корзине этого нет")
            if (item.from in t) throw NodeError("На прежнем месте уже что-то лежит")
            if (!parentOk(item.from)) throw NodeError("Папки, где он лежал, больше нет")
            item.entries.forEach { (rel, e) -> t[item.from + rel] = e }
            n.trash -= item
            "ok"
        }
        "trash_clear" -> { n.trash.clear(); "ok" }
        "hist" -> n.hist[path].orEmpty().reversed().joinToString("\n") { "${it.first}|${it.second.size}" }
        "hist_read" -> String(n.hist[path]?.find { it.first.toString() == name }?.second ?: throw NodeError("Нет такой версии"))
        else -> return null
    }
    return nodeReply(out)
}

/** One chunk of an upload; the last one puts the file in place (keeping the one it replaces as a version). */
private fun upload(r: Req, n: GameNode, write: Boolean): Reply {
    if (!write) throw NodeError("Нет права менять файлы")
    val q = { k: String -> r.url.queryParameter(k).orEmpty() }
    val dir = q("path").trim('/')
    val path = if (dir.isEmpty()) q("name") else "$dir/${q("name")}"
    val offset = q("offset").toLongOrNull() ?: -1
    val total = q("total").toLongOrNull() ?: -1
    if (q("name").isBlank() || '/' in q("name")) throw NodeError("Недопустимое имя")
    if (r.body.size > GameNode.CHUNK) throw NodeError("Кусок больше 8 МБ")
    if (offset == 0L) {
        if (path in n.tree && q("force") != "1") throw NodeError("exists")
        if (dir.isNotEmpty() && n.tree[dir]?.let { it.data == null } != true) throw NodeError("Нет такой папки")
        n.uploads[q("id")] = ByteArrayOutputStream()
    }
    val buf = n.uploads[q("id")] ?: throw NodeError("Закачка не найдена")
    if (buf.size().toLong() != offset) throw NodeError("Кусок не на своём месте")
    buf.write(r.body)
    if (q("last") == "1") {
        n.uploads.remove(q("id"))
        if (buf.size().toLong() != total) throw NodeError("Файл пришёл не целиком")
        n.tree[path]?.let { n.keep(path, it) }
        n.tree[path] = Entry(buf.toByteArray())
    }
    return nodeReply("${buf.size()}")
}

/** `kick #N` in the game's console: the player with user id N leaves. */
internal fun consoleKick(s: GameServer, arg: String): List<String> =
    try { listOf(s.node.kick(arg.removePrefix("#").trim().toIntOrNull())) } catch (e: NodeError) { listOf("kick: ${e.message}") }
