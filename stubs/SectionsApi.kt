// Stand-in API, a game server's sections (API.md §2): its plugins snapshot, the settings reference
// and server.cfg, FTP and database access, backups, uptime and online stats, and its build, with
// their actions (cfg_set, ftp_reset, db_reset, db_create, perms_fix, backup_make, backup_restore,
// backup_undo, backup_auto, build_set, reinstall, plugins_snapshot). A server's files here are the
// server.cfg that its node keeps (NodesApi): backups copy its text and a clean reinstall resets it.
// The demo servers ran until their term ended a day ago: that run is their metrics' history.
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** One component of a build: an engine (core) or an addon. */
internal class Part(val id: Long, val slug: String, val kind: String, val name: String, val version: String) {
    fun json() = mapOf("id" to id, "slug" to slug, "kind" to kind, "name" to name, "version" to version, "default" to (kind == "core"))
}

/** The server's files as a copy keeps them. */
internal class Copy(val at: Long, val cfg: String, val mb: Long)

/** One server's state in these sections. */
internal class ServerParts(val s: GameServer) {
    /** Its server.cfg: the text that its node keeps (NodesApi), which the file manager shows too. */
    var cfg: String
        get() = s.node.tree["server.cfg"]?.data?.let { String(it) } ?: ""
        set(v) { s.node.tree["server.cfg"] = Entry(v.toByteArray()) }
    var ftpPass = newPassword()
    var db = false
    var dbPass = ""
    var backup: Copy? = null
    var undo: Copy? = null
    var auto = false
    var core = if (s.game == "cs16") 1L else 0L
    var addons = if (s.game == "cs16") listOf(10L, 11L, 12L, 13L) else emptyList()
    var snapAt: Long? = null
    var snap: Map<String, List<Map<String, Any>>> = emptyMap()

    /** Reads the plugins off the server's files as they stand now. */
    fun snapshot(at: Long) {
        snapAt = at
        val amxx = 11L in addons
        val reapi = core == 1L && 12L in addons
        fun item(name: String, version: String, file: String, ok: Boolean = true) = mapOf("name" to name, "version" to version, "file" to file, "ok" to ok)
        snap = mapOf(
            "meta" to listOfNotNull(
                item("AMX Mod X", "1.10.0", "amxmodx_mm_i386.so").takeIf { amxx },
                item("ReAPI", "5.24", "reapi_amxx_i386.so", reapi).takeIf { 12L in addons },
            ).takeIf { 10L in addons }.orEmpty(),
            "modules" to if (!amxx) emptyList() else listOf("fun", "engine", "fakemeta", "hamsandwich", "cstrike").map { item(it, "1.10.0", "${it}_amxx_i386.so") } +
                listOfNotNull(item("reapi", "5.24", "reapi_amxx_i386.so", reapi).takeIf { 12L in addons }),
            "plugins" to if (!amxx) emptyList() else listOf(
                item("Admin Base", "1.10.0", "admin.amxx"), item("Maps Menu", "1.10.0", "mapsmenu.amxx"),
                item("StatsX", "1.10.0", "statsx.amxx"), item("AFK Control", "2.1", "afk_control.amxx", reapi),
            ),
        )
    }

    fun hasReGameDll() = 13L in addons
}

/** The sections' state of every server, by server id. */
internal class Sections(st: State) {
    private val of = st.servers.associate { it.id to ServerParts(it) }
    operator fun get(s: GameServer) = of.getValue(s.id)

    init {
        GameEvent.CATS += mapOf("config" to ("Настройки" to "Sozlamalar"), "crash" to ("Падения" to "Qulashlar"), "other" to ("Прочее" to "Boshqa"))
        GameEvent.TYPES += mapOf(
            "cfg_set" to ("Настройки изменены" to "Sozlamalar o‘zgartirildi"), "crash" to ("Падение" to "Qulash"),
            "up" to ("Снова работает" to "Yana ishlayapti"), "ftp_reset" to ("Новый пароль FTP" to "Yangi FTP paroli"),
            "db_reset" to ("Новый пароль базы" to "Yangi baza paroli"), "db_create" to ("База создана" to "Baza yaratildi"),
            "perms_fix" to ("Права файлов исправлены" to "Fayl huquqlari tuzatildi"), "backup_make" to ("Копия сделана" to "Nusxa olindi"),
            "backup_restore" to ("Восстановлен из копии" to "Nusxadan tiklandi"), "backup_undo" to ("Восстановление отменено" to "Tiklash bekor qilindi"),
            "backup_auto" to ("Ночные копии" to "Tungi nusxalar"), "build_set" to ("Сборка сменена" to "Yig‘ma almashtirildi"),
            "reinstall" to ("Переустановка" to "Qayta o‘rnatish"), "plugins_snapshot" to ("Снимок плагинов" to "Plaginlar surati"),
        )
        // The demo servers' last run: from 50 to 26 hours ago, one sample every five minutes, one fall on the way.
        val end = now() - 26 * 3600
        val start = end - 24 * 3600
        for (s in st.servers) {
            var t = start
            while (t <= end) {
                val hour = Instant.ofEpochSecond(t).atZone(ZoneId.of("Asia/Tashkent")).hour
                val humans = if (hour in 10..23) (s.slots / 2 - kotlin.math.abs(hour - 20)).coerceAtLeast(0) else 0
                s.samples += mapOf("ts" to t, "cpu" to 6.0 + 2 * 2.5 + humans * 1.5, "mem" to 320 + (humans + 2) * 12,
                    "players" to humans + 2, "bots" to 2, "in" to 20.0 + humans * 8, "out" to 30.0 + humans * 12)
                t += 300
            }
            s.events += GameEvent(st.nextId++, start, "start", "power", "", s.owner.login)
            s.events += GameEvent(st.nextId++, start + 9 * 3600, "crash", "crash", "Segmentation fault", "")
            s.events += GameEvent(st.nextId++, start + 9 * 3600 + 120, "up", "crash", "", "")
            s.events += GameEvent(st.nextId++, end, "stop", "power", "", "")
            this[s].snapshot(start + 60)
        }
    }
}

private fun newPassword(): String {
    val abc = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val rnd = SecureRandom()
    return (1..12).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
}

private fun defaultCfg(s: GameServer) = """
    // server.cfg
    hostname "${s.name}"
    sv_password ""
    mp_timelimit 30
    mp_roundtime 3
    mp_freezetime 5
    mp_friendlyfire 0
    mp_autoteambalance 1
    sv_maxrate 25000
    sv_maxupdaterate 101
    sys_ticrate 1000
    exec banned.cfg
""".trimIndent() + "\n"

/** The settings the panel knows: key, type, group, range or choices, ReGameDLL-only, Russian and Uzbek descriptions. */
private class Cvar(val key: String, val type: String, val group: String, val ru: String, val uz: String,
                   val min: Double? = null, val max: Double? = null, val unit: Pair<String, String>? = null,
                   val choices: List<String> = emptyList(), val re: Boolean = false) {
    fun json() = mapOf("key" to key, "type" to type, "group" to group, "min" to min, "max" to max, "unit" to unit?.first,
        "unit_uz" to unit?.second, "choices" to choices, "re" to re, "ru" to ru, "uz" to uz)

    /** Why [v] does not fit, or null when it does. */
    fun refuse(r: Req, v: String): String? = when (type) {
        "number" -> v.toDoubleOrNull().let { n ->
            if (n == null || (min != null && n < min) || (max != null && n > max))
                r.t("$key: число от ${fmt(min)} до ${fmt(max)}", "$key: ${fmt(min)} dan ${fmt(max)} gacha son") else null
        }
        "toggle" -> if (v != "0" && v != "1") r.t("$key: 0 или 1", "$key: 0 yoki 1") else null
        "choice" -> if (v !in choices) r.t("$key: одно из ${choices.joinToString()}", "$key: ${choices.joinToString()} dan biri") else null
        else -> null
    }

    private fun fmt(d: Double?) = d?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "…"
}

private val MIN = "мин" to "daq"
private val CVARS = listOf(
    Cvar("hostname", "text", "main", "Название сервера в списке игр", "O‘yinlar ro‘yxatidagi server nomi"),
    Cvar("sv_password", "text", "main", "Пароль для входа на сервер", "Serverga kirish paroli"),
    Cvar("mp_timelimit", "number", "game", "Время на карту", "Xaritaga vaqt", 0.0, 60.0, MIN),
    Cvar("mp_roundtime", "number", "game", "Время раунда", "Raund vaqti", 1.0, 9.0, MIN),
    Cvar("mp_freezetime", "number", "game", "Заморозка в начале раунда", "Raund boshidagi muzlatish", 0.0, 60.0, "с" to "s"),
    Cvar("mp_friendlyfire", "toggle", "game", "Урон по своим", "O‘zinikilarga zarar"),
    Cvar("mp_autoteambalance", "toggle", "game", "Выравнивать команды", "Jamoalarni tenglashtirish"),
    Cvar("mp_forcecamera", "choice", "game", "Обзор после смерти: 0 всё, 1 своя команда, 2 только свой экран",
        "O‘limdan keyin ko‘rish: 0 hammasi, 1 o‘z jamoasi, 2 faqat o‘z ekrani", choices = listOf("0", "1", "2")),
    Cvar("mp_round_infinite", "toggle", "game", "Бесконечный раунд", "Cheksiz raund", re = true),
    Cvar("sv_maxrate", "number", "net", "Наибольшая скорость на игрока", "O‘yinchiga eng katta tezlik", 0.0, 100000.0, "Б/с" to "B/s"),
)

private fun GameServer.parts() = StandIn.state.sections[this]

private fun done(r: Req, s: GameServer, act: String, msg: String, event: String = "", cat: String = "other"): Reply {
    s.event(StandIn.state, act, cat, event, r.session.account.login)
    return ok(mapOf("act" to act, "message" to msg, "reload" to true))
}

private fun catalog(s: GameServer) = if (s.game != "cs16") emptyList() else listOf(
    Part(1, "rehlds", "core", "ReHLDS", "3.13"), Part(2, "hlds", "core", "HLDS", "8684"),
    Part(10, "metamod-r", "addon", "Metamod-R", "1.3.0"), Part(11, "amxmodx", "addon", "AMX Mod X", "1.10.0"),
    Part(12, "reapi", "addon", "ReAPI", "5.24"), Part(13, "regamedll", "addon", "ReGameDLL", "5.26"),
)

private fun presets(r: Req, s: GameServer) = if (s.game != "cs16") emptyList() else listOf(
    mapOf("name" to r.t("Классика", "Klassika"), "hint" to r.t("Рекомендуем", "Tavsiya"), "core" to 1, "addons" to listOf(10, 11, 12, 13),
        "desc" to "ReHLDS, ReGameDLL, Metamod-R, AMX Mod X, ReAPI"),
    mapOf("name" to r.t("Чистый ReHLDS", "Toza ReHLDS"), "hint" to "", "core" to 1, "addons" to emptyList<Long>(),
        "desc" to r.t("Только движок, без модов", "Faqat dvijok, modlarsiz")),
    mapOf("name" to r.t("Оригинальный HLDS", "Asl HLDS"), "hint" to "", "core" to 2, "addons" to listOf(10, 11),
        "desc" to "HLDS, Metamod-R, AMX Mod X"),
)

/** Down seconds and falls over the last [days], from the power and crash events and the server's present state. */
private fun downtime(s: GameServer, days: Int): Map<String, Any> {
    val from = now() - days * 86400L
    var up = false
    var t = from
    var down = 0L
    var falls = 0
    for (e in s.events.filter { it.cat == "crash" || (it.cat == "power" && it.type in setOf("start", "stop", "restart")) }.sortedBy { it.at }) {
        if (e.at > from) {
            if (!up) down += e.at - t
            t = e.at
            if (e.cat == "crash" && e.type != "up") falls++
        }
        up = e.type != "stop" && (e.cat != "crash" || e.type == "up")
    }
    if (!s.running) down += now() - t
    return mapOf("days" to days, "falls" to falls, "seconds" to down, "down_now" to !s.running)
}

private fun stats(s: GameServer): Map<String, Any?> {
    val week = s.samples.filter { (it["ts"] as Long) >= now() - 7 * 86400 }
    val day = week.filter { (it["ts"] as Long) >= now() - 86400 }
    fun players(m: Map<String, Any>) = (m["players"] as Number).toInt()
    fun bots(m: Map<String, Any>) = (m["bots"] as? Number)?.toInt() ?: players(m)
    val byHour = week.groupBy { Instant.ofEpochSecond(it["ts"] as Long).atZone(ZoneId.of("Asia/Tashkent")).hour }
    return mapOf(
        "downtime" to downtime(s, 7),
        "online" to mapOf(
            "peak" to (day.maxOfOrNull(::players) ?: 0),
            "avg" to (if (day.isEmpty()) 0.0 else day.sumOf { players(it) }.toDouble() / day.size),
            "points" to (0..23).map { h ->
                val hs = byHour[h].orEmpty()
                fun avg(f: (Map<String, Any>) -> Int) = if (hs.isEmpty()) 0 else Math.round(hs.sumOf(f).toDouble() / hs.size).toInt()
                mapOf("label" to "%02d:00".format(h), "humans" to avg { players(it) - bots(it) }, "bots" to avg(::bots))
            },
        ),
        "promo" to emptyList<Any>(),
    )
}

/** The sections' routes of a signed-in request, or null when the path is not one of them. */
internal fun sections(r: Req, st: State): Reply? {
    if (r.parts[0] != "servers" || r.method != "GET" || r.parts.size != 3) return null
    val s = serverOf(r, st) ?: return null
    val p = st.sections[s]
    return when (r.parts[2]) {
        "plugins" -> ok(mapOf("at" to p.snapAt, "bad" to p.snap.values.sumOf { l -> l.count { it["ok"] == false } }) + p.snap)
        "config" -> ok(mapOf(
            "reference" to mapOf(
                "groups" to mapOf("main" to mapOf("ru" to "Основное", "uz" to "Asosiy"), "game" to mapOf("ru" to "Игра", "uz" to "O‘yin"),
                    "net" to mapOf("ru" to "Сеть", "uz" to "Tarmoq")),
                "cvars" to CVARS.map { it.json() },
            ),
            "build" to s.build[2], "has_regamedll" to p.hasReGameDll(), "can_write" to s.can("files"), "can_rcon" to s.running,
        ))
        "access" -> ok(mapOf(
            "ftp" to (if (!s.can("files")) null else mapOf("host" to s.address.substringBefore(':'), "port" to 21, "login" to "srv${s.id}", "password" to p.ftpPass)),
            "db" to (if (!s.can("db")) null else mapOf("exists" to p.db, "host_local" to "localhost", "host_external" to s.address.substringBefore(':'),
                "port" to 3306, "name" to "srv${s.id}", "password" to p.dbPass)),
        ))
        "backups" -> ok(mapOf(
            "backup_at" to p.backup?.at, "backup_mb" to (p.backup?.mb ?: 0), "backup_bytes" to (p.backup?.mb ?: 0) * 1048576,
            "auto" to p.auto, "undo_at" to p.undo?.at, "undo_mb" to (p.undo?.mb ?: 0), "undo_bytes" to (p.undo?.mb ?: 0) * 1048576,
            "can_restore" to (p.backup != null),
        ))
        "stats" -> ok(stats(s))
        "build" -> {
            val cat = catalog(s)
            val text = cat.filter { it.id == p.core || it.id in p.addons }.joinToString(" + ") { "${it.name} ${it.version}" }
            ok(mapOf("core" to p.core, "addons" to p.addons, "text" to text.ifEmpty { s.build[2] }, "catalog" to cat.map { it.json() },
                "presets" to presets(r, s), "can_change" to cat.isNotEmpty(), "can_reinstall" to true))
        }
        else -> null
    }
}

private fun setCfg(r: Req, st: State, s: GameServer): Reply {
    val cvars = r.json["cvars"] as? JsonObject
    if (cvars.isNullOrEmpty()) return r.invalid(mapOf("cvars" to r.t("Обязательное поле", "Majburiy maydon")))
    val set = cvars.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
    for ((k, v) in set) {
        val why = when {
            !Regex("[a-z0-9_]+").matches(k) || '"' in v || '\n' in v -> r.t("$k: недопустимое значение", "$k: noto‘g‘ri qiymat")
            else -> CVARS.find { it.key == k }?.refuse(r, v)
        }
        if (why != null) return fail(422, "validation", why, mapOf("fields" to mapOf(k to why)))
    }
    val p = st.sections[s]
    val lines = p.cfg.lines().filter { it.isNotEmpty() }.toMutableList()
    for ((k, v) in set) {
        val line = if (v.isEmpty() || ' ' in v) "$k \"$v\"" else "$k $v"
        val at = lines.indexOfFirst { it.trim().substringBefore(' ').lowercase() == k }
        if (at >= 0) lines[at] = line else lines += line
    }
    p.cfg = lines.joinToString("\n") + "\n"
    return done(r, s, "cfg_set", r.t("Сохранено", "Saqlandi"), set.keys.joinToString(), "config")
}

private fun need(r: Req, code: String, ru: String, uz: String) = fail(409, code, r.t(ru, uz))

internal val sectionActs = mapOf(
    "cfg_set" to Act("files", run = ::setCfg),
    "ftp_reset" to Act("files") { r, _, s ->
        s.parts().ftpPass = newPassword()
        done(r, s, "ftp_reset", r.t("Пароль FTP изменён", "FTP paroli o‘zgartirildi"))
    },
    "db_create" to Act("db") { r, _, s ->
        val p = s.parts()
        if (p.db) return@Act need(r, "db_exists", "База уже создана", "Baza allaqachon yaratilgan")
        p.db = true
        p.dbPass = newPassword()
        done(r, s, "db_create", r.t("База создана", "Baza yaratildi"), "srv${s.id}")
    },
    "db_reset" to Act("db") { r, _, s ->
        val p = s.parts()
        if (!p.db) return@Act need(r, "no_db", "Базы ещё нет: сначала создайте её", "Baza hali yo‘q: avval uni yarating")
        p.dbPass = newPassword()
        done(r, s, "db_reset", r.t("Пароль базы изменён", "Baza paroli o‘zgartirildi"))
    },
    "perms_fix" to Act("files") { r, _, s -> done(r, s, "perms_fix", r.t("Права файлов исправлены", "Fayl huquqlari tuzatildi")) },
    "backup_make" to Act("backup") { r, _, s ->
        s.parts().backup = Copy(now(), s.parts().cfg, s.usedMb.toLong())
        done(r, s, "backup_make", r.t("Копия готова", "Nusxa tayyor"), cat = "build")
    },
    "backup_restore" to Act("backup") { r, _, s ->
        val p = s.parts()
        val b = p.backup ?: return@Act need(r, "no_backup", "Копий пока нет", "Hozircha nusxa yo‘q")
        p.undo = Copy(now(), p.cfg, s.usedMb.toLong())
        p.cfg = b.cfg
        done(r, s, "backup_restore", r.t("Сервер восстановлен из копии", "Server nusxadan tiklandi"), cat = "build")
    },
    "backup_undo" to Act("backup") { r, _, s ->
        val p = s.parts()
        val u = p.undo ?: return@Act need(r, "no_undo", "Откатывать нечего", "Qaytaradigan narsa yo‘q")
        p.cfg = u.cfg
        p.undo = null
        done(r, s, "backup_undo", r.t("Файлы возвращены, как были до восстановления", "Fayllar tiklashdan oldingi holatiga qaytarildi"), cat = "build")
    },
    "backup_auto" to Act("backup") { r, _, s ->
        val on = (r.json["on"] as? JsonPrimitive)?.booleanOrNull
            ?: return@Act r.invalid(mapOf("on" to r.t("Обязательное поле", "Majburiy maydon")))
        s.parts().auto = on
        done(r, s, "backup_auto", if (on) r.t("Ночные копии включены", "Tungi nusxalar yoqildi") else r.t("Ночные копии выключены", "Tungi nusxalar o‘chirildi"),
            if (on) "on" else "off", "build")
    },
    "build_set" to Act("power") { r, _, s ->
        val cat = catalog(s)
        val core = (r.json["core"] as? JsonPrimitive)?.longOrNull
        val addons = (r.json["addons"] as? JsonArray)?.map { (it as? JsonPrimitive)?.longOrNull }
        when {
            cat.isEmpty() -> need(r, "cant_change", "Менять сборку на этом сервере нельзя", "Bu serverda yig‘mani almashtirib bo‘lmaydi")
            cat.none { it.id == core && it.kind == "core" } || addons == null || addons.any { a -> cat.none { it.id == a && it.kind == "addon" } } ->
                r.invalid(mapOf("core" to r.t("Нет такой сборки", "Bunday yig‘ma yo‘q")))
            else -> {
                val p = s.parts()
                p.core = core!!
                p.addons = addons.filterNotNull()
                val c = cat.first { it.id == core }
                s.build = listOf(c.slug, c.version, "${c.name} ${c.version}")
                done(r, s, "build_set", r.t("Сборка сменена", "Yig‘ma almashtirildi"),
                    cat.filter { it.id == core || it.id in p.addons }.joinToString(" + ") { it.name }, "build")
            }
        }
    },
    "reinstall" to Act("power") { r, _, s ->
        val keep = (r.json["keep_user"] as? JsonPrimitive)?.booleanOrNull
            ?: return@Act r.invalid(mapOf("keep_user" to r.t("Обязательное поле", "Majburiy maydon")))
        if (!keep) s.parts().cfg = defaultCfg(s)
        if (keep) done(r, s, "reinstall", r.t("Сервер переустановлен, пользовательские файлы сохранены", "Server qayta o‘rnatildi, foydalanuvchi fayllari saqlandi"),
            r.t("файлы сохранены", "fayllar saqlandi"), "build")
        else done(r, s, "reinstall", r.t("Сервер переустановлен начисто", "Server noldan qayta o‘rnatildi"), r.t("начисто", "noldan"), "build")
    },
    "plugins_snapshot" to Act("console_read") { r, _, s ->
        s.parts().snapshot(now())
        done(r, s, "plugins_snapshot", r.t("Снимок обновлён", "Surat yangilandi"))
    },
)
