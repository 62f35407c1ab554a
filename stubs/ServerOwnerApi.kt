// Stand-in API, a game server's owner sections (API.md §2): its term and billing (renew, credit),
// its network (the address, the port, the account's dedicated IPs, the port shop), its HLTV relay,
// its co-owners (with the user search of the invite) and its schedule. Each server's sections keep
// their state beside the server; the acts here change it, and money goes through the balance.
package stubs

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

private const val DAY = 86400L
private val TASHKENT: ZoneId = ZoneId.of("Asia/Tashkent")
private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** A dedicated IP that the account rents on the node. */
internal class RentedIp(val id: Long, val ip: String, var paidUntil: Long, val priceMonth: Double)

internal class ScheduleRule(val id: Long) {
    var kind = "restart"; var enabled = true; var mode = "daily"; var days = 0x7F; var at = "05:00"; var everyMin = 0
    var payload = ""; var waitEmpty = false; var waitMax = 120; var warn = false; var lastRun: Long? = null

    /** The next run after now: the next listed weekday at [at] (Tashkent), or the next whole period. */
    fun nextRun(): Long? {
        if (!enabled) return null
        val now = ZonedDateTime.now(TASHKENT)
        if (mode == "every") return (now() / (everyMin * 60L) + 1) * everyMin * 60L
        val (h, m) = at.split(':').map { it.toInt() }
        return (0..7).map { now.toLocalDate().plusDays(it.toLong()).atTime(h, m).atZone(TASHKENT) }
            .first { it.isAfter(now) && days and (1 shl (it.dayOfWeek.value - 1)) != 0 }.toEpochSecond()
    }

    fun json() = mapOf("id" to id, "kind" to kind, "enabled" to enabled, "mode" to mode, "days" to days, "at" to at,
        "every_min" to everyMin, "payload" to payload, "wait_empty" to waitEmpty, "wait_max" to waitMax, "warn" to warn,
        "next_run" to nextRun(), "last_run" to lastRun)
}

internal class Coowner(val userId: Long, val login: String, val perms: List<String>, val since: Long)

/** One server's owner sections. */
internal class Owned(s: GameServer) {
    val address = s.address // as it was rented, for the tests' reset
    var creditUntil: Long? = null
    var creditUsed = false
    var ipId: Long? = null // the dedicated IP it stands on; null on the node's shared address
    val portShop = mutableListOf(27000 to "", 27777 to "три семёрки / uchta yetti")
    var hltvOn = false
    var hltvPaidUntil = 0L
    var hltvName = "${s.name} TV"
    var hltvDelay = 30
    var hltvMax = 16
    val hltvOpts = mutableMapOf("hostname" to "${s.name} HLTV", "vpass" to "", "chat" to "1", "public" to "1")
    val coowners = mutableListOf<Coowner>()
    val rules = mutableListOf(ScheduleRule(s.id * 100 + 1))
}

private val ownedById = HashMap<Long, Owned>()
private val rentedIps = HashMap<Long, MutableList<RentedIp>>()

internal val GameServer.owned: Owned get() = ownedById.getOrPut(id) { Owned(this) }

/** The account's dedicated IPs: one is rented from the start, paid for 20 more days. */
private fun ipsOf(a: Account) = rentedIps.getOrPut(a.id) { mutableListOf(RentedIp(501, "198.51.100.40", now() + 20 * DAY, 50000.0)) }

/** Tests' controls of these sections; the site's billing and other users are not rebuilt here. */
object ServerSections {
    /** Puts every server's sections and address back as they were rented, and the account's IPs. */
    fun reset() = synchronized(StandIn) {
        StandIn.state.servers.forEach { s -> ownedById[s.id]?.let { s.address = it.address } }
        ownedById.clear()
        rentedIps.clear()
    }
}

/** The panel's other users that an invite can find (the search of the co-owner invite). */
private val USERS = listOf("player_one", "playmaker", "plasma_kz", "pro_gamer", "aim_master", "zeus_uz", "alice_cs")

private val PERMS = listOf("power", "console_read", "console_send", "cfg_read", "cfg_write", "files", "db", "backup", "schedule")
private val KINDS = listOf("restart", "backup", "cmd", "stop", "start")
private const val HLTV_PRICE = 15000.0
private const val PORT_PRICE = 20000.0

private fun host(s: GameServer) = s.address.substringBeforeLast(':')
private fun port(s: GameServer) = s.address.substringAfterLast(':').toInt()
private fun price(s: GameServer) = if (s.plan == "Pro") 90000.0 else 30000.0
private fun date(ts: Long) = DATE.format(Instant.ofEpochSecond(ts).atZone(TASHKENT))
private fun done(r: Req, act: String, ru: String, uz: String) = ok(mapOf("act" to act, "message" to r.t(ru, uz), "reload" to true))
private fun int(r: Req, key: String) = r.str(key).toIntOrNull()
private fun bool(r: Req, key: String) = (r.json[key] as? JsonPrimitive)?.booleanOrNull

/** The end of the term: the paid date, or for an unpaid server the end of its first month. */
private fun termEnd(s: GameServer) = s.paidUntil ?: (s.createdAt + 30 * DAY)

private fun ipJson(st: State, ip: RentedIp) = mapOf("id" to ip.id, "ip" to ip.ip, "paid_until" to ip.paidUntil,
    "price_month" to ip.priceMonth, "servers" to st.servers.count { host(it) == ip.ip })

/** The GET routes of a server's owner sections, or null when the path is not one of them. */
internal fun serverSections(r: Req, st: State): Reply? {
    if (r.parts[0] != "servers" || r.parts.size != 3 || r.method != "GET") return null
    val s = serverOf(r, st) ?: return null
    val o = s.owned
    val a = r.session.account
    return when (r.parts[2]) {
        "billing" -> {
            val end = termEnd(s)
            val creditOn = (o.creditUntil ?: 0) > now()
            // Whole days left, as the server card counts them; a term that has run out counts its whole overdue days.
            ok(mapOf("kind" to "paid", "paid_until" to end, "days_left" to (end - now()) / DAY,
                "grace_until" to o.creditUntil?.takeIf { creditOn },
                "erase_at" to (end + 14 * DAY).takeIf { !s.paid }, "archive_days" to (30).takeIf { !s.paid },
                "price_month" to price(s), "full_month" to price(s), "discount_pct" to 0, "balance" to a.balance,
                "credit" to mapOf("offer" to true, "can" to (!s.paid && !o.creditUsed), "days" to 5, "until" to o.creditUntil,
                    "active" to creditOn, "why" to when { creditOn -> "active"; o.creditUsed -> "used"; s.paid -> "later"; else -> "" })))
        }
        "network" -> {
            val ip = ipsOf(a).find { it.id == o.ipId }
            ok(mapOf("address" to s.address, "port" to port(s), "port_price" to PORT_PRICE, "dedicated" to ip?.let { ipJson(st, it) },
                "my_ips" to ipsOf(a).map { ipJson(st, it) },
                "port_shop" to (if (ip != null) emptyList() else o.portShop.map { (p, note) -> mapOf("port" to p, "price" to 40000.0, "note" to note) })))
        }
        "hltv" -> {
            val hp = port(s) + 10
            ok(mapOf("supported" to true, "ready" to true, "on" to o.hltvOn, "port" to hp, "address" to "${host(s)}:$hp",
                "delay" to o.hltvDelay, "delay_min" to 10, "delay_max" to 300, "max" to o.hltvMax, "name" to o.hltvName, "name_max" to 31,
                "opts" to o.hltvOpts.mapValues { (k, v) -> if (k == "vpass" && v.isNotEmpty()) "***" else v },
                "cap" to 64, "price" to HLTV_PRICE, "paid" to (o.hltvPaidUntil > now()), "staff_only" to false))
        }
        "coowners" -> ok(mapOf("coowners" to o.coowners.map { mapOf("user_id" to it.userId, "login" to it.login, "perms" to it.perms, "since" to it.since) },
            "perms" to PERMS, "defaults" to listOf("console_read", "cfg_read"), "max" to 3))
        "users" -> {
            val q = r.url.queryParameter("q").orEmpty().trim().lowercase()
            if (q.length < 3) return r.invalid(mapOf("q" to r.t("Не меньше 3 букв", "Kamida 3 ta harf")))
            ok(USERS.filter { q in it && o.coowners.none { c -> c.login == it } }.take(8))
        }
        "schedules" -> ok(mapOf("kinds" to KINDS, "rules" to o.rules.map { it.json() }))
        else -> null
    }
}

private fun renew(r: Req, st: State, s: GameServer): Reply {
    charge(r, price(s), r.t("Продление сервера ${s.name}", "${s.name} serverini uzaytirish"))?.let { return it }
    s.paidUntil = maxOf(s.paidUntil ?: now(), now()) + 30 * DAY
    s.owned.creditUntil = null
    s.event(st, "renew", "billing", date(s.paidUntil!!), r.session.account.login)
    return done(r, "renew", "Сервер продлён до ${date(s.paidUntil!!)}", "Server ${date(s.paidUntil!!)} gacha uzaytirildi")
}

private fun credit(r: Req, st: State, s: GameServer): Reply {
    val o = s.owned
    if (s.paid || o.creditUsed) return fail(409, "credit_unavailable", r.t("Отсрочка сейчас недоступна", "Kechiktirish hozir mavjud emas"))
    o.creditUsed = true
    o.creditUntil = now() + 5 * DAY
    s.paidUntil = o.creditUntil
    s.event(st, "credit", "billing", date(o.creditUntil!!), r.session.account.login)
    return done(r, "credit", "Отсрочка до ${date(o.creditUntil!!)}", "${date(o.creditUntil!!)} gacha kechiktirildi")
}

/** A port of [h] that no server stands on, from 27100 up. */
private fun freePort(st: State, h: String) = (27100..27999).first { p -> st.servers.none { it.address == "$h:$p" } }

private fun changePort(r: Req, st: State, s: GameServer): Reply {
    val ip = ipsOf(r.session.account).find { it.id == s.owned.ipId }
    val newPort = if (ip == null) {
        charge(r, PORT_PRICE, r.t("Смена порта ${s.name}", "${s.name} portini almashtirish"))?.let { return it }
        freePort(st, host(s))
    } else {
        // On the account's own IP the owner picks the port, free of charge.
        val p = int(r, "port") ?: 0
        if (p !in 1024..65535) return r.invalid(mapOf("port" to r.t("Порт — от 1024 до 65535", "Port 1024 dan 65535 gacha")))
        if (st.servers.any { it !== s && it.address == "${ip.ip}:$p" }) return fail(409, "port_busy", r.t("Порт занят", "Port band"))
        p
    }
    s.address = "${host(s)}:$newPort"
    return done(r, "port", "Новый адрес: ${s.address}", "Yangi manzil: ${s.address}")
}

private fun buyPort(r: Req, st: State, s: GameServer): Reply {
    val o = s.owned
    val p = int(r, "port")
    val item = o.portShop.find { it.first == p } ?: return r.notFound()
    if (st.servers.any { it.address == "${host(s)}:$p" }) return fail(409, "port_busy", r.t("Порт занят", "Port band"))
    charge(r, 40000.0, r.t("Порт $p для ${s.name}", "${s.name} uchun $p port"))?.let { return it }
    o.portShop -= item
    s.address = "${host(s)}:$p"
    return done(r, "port_buy", "Новый адрес: ${s.address}", "Yangi manzil: ${s.address}")
}

private fun renewIp(r: Req, st: State, s: GameServer): Reply {
    val ip = ipsOf(r.session.account).find { it.id == s.owned.ipId }
        ?: return fail(409, "no_ip", r.t("У сервера нет своего адреса", "Serverning o‘z manzili yo‘q"))
    val months = (int(r, "months") ?: 1).coerceIn(1, 12)
    charge(r, ip.priceMonth * months, r.t("Продление адреса ${ip.ip}", "${ip.ip} manzilini uzaytirish"))?.let { return it }
    ip.paidUntil = maxOf(ip.paidUntil, now()) + months * 30 * DAY
    return done(r, "ip_renew", "Адрес продлён до ${date(ip.paidUntil)}", "Manzil ${date(ip.paidUntil)} gacha uzaytirildi")
}

private fun moveIp(r: Req, st: State, s: GameServer): Reply {
    val ip = ipsOf(r.session.account).find { it.id == r.str("ip_id").toLongOrNull() } ?: return r.notFound()
    val p = port(s).takeIf { p -> st.servers.none { it.address == "${ip.ip}:$p" } } ?: freePort(st, ip.ip)
    s.owned.ipId = ip.id
    s.address = "${ip.ip}:$p"
    return done(r, "ip_move", "Новый адрес: ${s.address}", "Yangi manzil: ${s.address}")
}

private fun hltvOn(r: Req, st: State, s: GameServer): Reply {
    val o = s.owned
    if (o.hltvPaidUntil <= now()) {
        charge(r, HLTV_PRICE, r.t("HLTV для ${s.name}", "${s.name} uchun HLTV"))?.let { return it }
        o.hltvPaidUntil = now() + 30 * DAY
    }
    o.hltvOn = true
    return done(r, "hltv_on", "HLTV включена", "HLTV yoqildi")
}

private fun hltvSave(r: Req, st: State, s: GameServer): Reply {
    val o = s.owned
    val name = r.str("hltv_name").trim()
    val delay = int(r, "delay") ?: o.hltvDelay
    val viewers = int(r, "hltv_viewers") ?: o.hltvMax
    val bad = buildMap {
        if (name.isEmpty() || name.length > 31) put("hltv_name", r.t("От 1 до 31 знака", "1 dan 31 belgigacha"))
        if (delay !in 10..300) put("delay", r.t("От 10 до 300 с", "10 dan 300 s gacha"))
        if (viewers !in 1..64) put("hltv_viewers", r.t("От 1 до 64", "1 dan 64 gacha"))
    }
    if (bad.isNotEmpty()) return r.invalid(bad)
    o.hltvName = name
    o.hltvDelay = delay
    o.hltvMax = viewers
    o.hltvOpts["hostname"] = r.str("hltv_hostname").trim()
    if ("hltv_vpass" in r.json) o.hltvOpts["vpass"] = r.str("hltv_vpass")
    bool(r, "hltv_chat")?.let { o.hltvOpts["chat"] = if (it) "1" else "0" }
    bool(r, "hltv_public")?.let { o.hltvOpts["public"] = if (it) "1" else "0" }
    return done(r, "hltv_save", "Настройки HLTV сохранены", "HLTV sozlamalari saqlandi")
}

private fun invite(r: Req, st: State, s: GameServer): Reply {
    val o = s.owned
    val login = r.str("login").trim()
    val perms = (r.json["perms"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    return when {
        login !in USERS -> fail(404, "user_not_found", r.t("Нет пользователя $login", "$login foydalanuvchisi yo‘q"))
        o.coowners.any { it.login == login } -> fail(409, "already", r.t("$login уже совладелец", "$login allaqachon hammuassis"))
        o.coowners.size >= 3 -> fail(409, "limit", r.t("Все места заняты", "Barcha o‘rinlar band"))
        perms.isEmpty() || perms.any { it !in PERMS } -> r.invalid(mapOf("perms" to r.t("Выберите права", "Huquqlarni tanlang")))
        else -> {
            o.coowners += Coowner(1001L + USERS.indexOf(login), login, perms, now())
            done(r, "invite", "Приглашение отправлено: $login", "Taklif yuborildi: $login")
        }
    }
}

private fun revoke(r: Req, st: State, s: GameServer): Reply {
    val c = s.owned.coowners.find { it.userId == r.str("user_id").toLongOrNull() } ?: return r.notFound()
    s.owned.coowners -= c
    return done(r, "revoke", "${c.login} больше не совладелец", "${c.login} endi hammuassis emas")
}

/** Sets [rule] from the editor's fields; gives the invalid fields' answer and changes nothing when one is wrong. */
private fun fillRule(r: Req, rule: ScheduleRule): Reply? {
    val kind = r.str("kind")
    val mode = r.str("mode").ifEmpty { "daily" }
    val days = int(r, "days") ?: 0x7F
    val at = r.str("at").ifEmpty { "05:00" }
    val every = int(r, "every_min") ?: 0
    val payload = r.str("payload").trim()
    val bad = buildMap {
        if (kind !in KINDS) put("kind", r.t("Неизвестное действие", "Noma’lum amal"))
        if (mode !in listOf("daily", "every")) put("mode", r.t("Неизвестный режим", "Noma’lum rejim"))
        if (days !in 1..0x7F) put("days", r.t("Выберите дни", "Kunlarni tanlang"))
        if (mode == "daily" && !Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(at)) put("at", r.t("Время — в виде ЧЧ:ММ", "Vaqt SS:DD ko‘rinishida"))
        if (mode == "every" && every < 30) put("every_min", r.t("Не меньше 30 минут", "Kamida 30 daqiqa"))
        if (kind == "cmd" && payload.isEmpty()) put("payload", r.t("Введите команду", "Buyruqni kiriting"))
    }
    if (bad.isNotEmpty()) return r.invalid(bad)
    rule.kind = kind; rule.mode = mode; rule.days = days; rule.at = at; rule.everyMin = every
    rule.payload = if (kind == "cmd") payload else ""
    rule.waitEmpty = bool(r, "wait_empty") ?: false
    rule.waitMax = (int(r, "wait_max") ?: 120).coerceIn(5, 720)
    rule.warn = bool(r, "warn") ?: false
    return null
}

private fun ruleOf(r: Req, s: GameServer) = s.owned.rules.find { it.id == r.str("rule_id").toLongOrNull() }

/** The owner sections' acts of POST servers/{id}/actions/{act}. */
internal val ownerActs = mapOf(
    "renew" to Act("renew", money = true, run = ::renew),
    "credit" to Act("renew", money = true, run = ::credit),
    "port" to Act("network", money = true, run = ::changePort),
    "port_buy" to Act("network", listOf("port"), true, ::buyPort),
    "ip_renew" to Act("network", money = true, run = ::renewIp),
    "ip_move" to Act("network", listOf("ip_id"), run = ::moveIp),
    "hltv_on" to Act("power", money = true, run = ::hltvOn),
    "hltv_off" to Act("power") { r, _, s -> s.owned.hltvOn = false; done(r, "hltv_off", "HLTV выключена", "HLTV o‘chirildi") },
    "hltv_save" to Act("power", listOf("hltv_name"), run = ::hltvSave),
    "invite" to Act("renew", listOf("login"), run = ::invite),
    "revoke" to Act("renew", listOf("user_id"), run = ::revoke),
    "sched_toggle" to Act("schedule", listOf("rule_id")) { r, _, s ->
        val rule = ruleOf(r, s) ?: return@Act r.notFound()
        rule.enabled = bool(r, "on") ?: false
        if (rule.enabled) done(r, "sched_toggle", "Правило включено", "Qoida yoqildi") else done(r, "sched_toggle", "Правило выключено", "Qoida o‘chirildi")
    },
    "sched_create" to Act("schedule", listOf("kind")) { r, st, s ->
        val rule = ScheduleRule(st.nextId++)
        fillRule(r, rule) ?: done(r, "sched_create", "Правило добавлено", "Qoida qo‘shildi").also { s.owned.rules += rule }
    },
    "sched_update" to Act("schedule", listOf("rule_id", "kind")) { r, _, s ->
        val rule = ruleOf(r, s) ?: return@Act r.notFound()
        fillRule(r, rule) ?: done(r, "sched_update", "Правило сохранено", "Qoida saqlandi")
    },
    "sched_delete" to Act("schedule", listOf("rule_id")) { r, _, s ->
        val rule = ruleOf(r, s) ?: return@Act r.notFound()
        s.owned.rules -= rule
        done(r, "sched_delete", "Правило удалено", "Qoida o‘chirildi")
    },
)
