// Stand-in API, monitoring part (API.md §4): the public list of game servers that the panel's site
// keeps, as the app sees it: my listed servers, adding one (with the live probe of an address), the
// ownership claim, the card and its edits, the live plugin's settings and the paid promotions.
// A real monitor queries game servers over the network; here the game servers that answer are a
// few addresses held in this state (their owners rename one with StandIn.renameGameServer).
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A game server that answers a query at [address]. */
internal class GameHost(val address: String, var hostname: String, val map: String, val players: Int, val max: Int, val game: Long, val country: String)

/** A promotion bought for a listed server, until [end] (unix seconds). */
internal class Bought(var end: Long, val position: Int, var rounds: Int)

internal class LiveSt(var enabled: Boolean, var strictIp: Boolean, var token: String)

/** A server in the monitoring list; [owner] is an account login, null while nobody has proved it is theirs. */
internal class Listed(val id: Long, val address: String, var owner: String?, var game: Long, val country: String) {
    var primary = "public"
    var extra = listOf<String>()
    var vipColor = ""
    val links = mutableMapOf<String, String>()
    var live: LiveSt? = null
    var claimToken = ""
    var claimUntil = 0L
    val promos = mutableMapOf<String, Bought>()
    var hosting: Long? = null // the panel's game server that hosts it

    fun active(tier: String) = promos[tier]?.takeIf { it.end > now() }
    val vip get() = listOf("vip", "super_vip", "top5").any { active(it) != null }
}

/** A promotion tier: [places] slots to choose from (0: none), and its prices as (price_id, days, price). */
internal class TierDef(val key: String, val places: Int, val prices: List<Triple<Long, Int, Double>>)

internal class MonState {
    var nextId = 500L
    val games = listOf(Triple(1L, "cs16", "Counter-Strike 1.6"), Triple(2L, "cs2", "Counter-Strike 2"), Triple(3L, "samp", "SA-MP"))
    val categories = listOf(Triple("public", "Паблик", "#4A90F0"), Triple("csdm", "CSDM", "#EF5350"),
        Triple("zombie", "Зомби", "#3DDC84"), Triple("jail", "Jail", "#F2994A"), Triple("surf", "Surf", "#4FC3F7"))
    val linkTypes = listOf(Triple("vk", "VK", false), Triple("telegram", "Telegram", false),
        Triple("discord", "Discord", true), Triple("youtube", "YouTube", true))
    val tiers = listOf(
        TierDef("super_vip", 2, listOf(Triple(11L, 7, 150000.0), Triple(12L, 30, 500000.0))),
        TierDef("vip", 0, listOf(Triple(21L, 7, 40000.0), Triple(22L, 30, 120000.0))),
        TierDef("top5", 5, listOf(Triple(31L, 7, 80000.0), Triple(32L, 30, 250000.0))),
        TierDef("boost", 0, listOf(Triple(41L, 1, 10000.0), Triple(42L, 7, 60000.0))),
    )
    val hosts = mutableListOf(
        GameHost("203.0.113.10:27015", "CS-TOP Public #1", "de_dust2", 14, 32, 1, "UZ"),
        GameHost("203.0.113.20:27015", "Zombie Hell", "zm_ice", 20, 32, 1, "UZ"),
        GameHost("203.0.113.30:27015", "Surf Paradise", "surf_ski", 5, 24, 1, "UZ"),
        GameHost("198.51.100.7:27015", "Dust2 Only", "de_dust2", 30, 32, 1, "KZ"),
    )
    val listed = mutableListOf(
        // The demo account's server, hosted on the panel's game server 7 (ServersApi's Demo Public).
        Listed(nextId++, "203.0.113.10:27015", "demo", 1, "UZ").apply { hosting = 7 },
        Listed(nextId++, "203.0.113.40:27015", "demo", 2, "UZ").apply { primary = "csdm" },
        Listed(nextId++, "203.0.113.20:27015", null, 1, "UZ").apply { primary = "zombie" },
        Listed(nextId++, "198.51.100.7:27015", "other", 1, "KZ").apply { promos["super_vip"] = Bought(now() + 10 * 86400, 1, 0) },
    )
}

private val YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Tashkent"))
private fun ymd(t: Long) = YMD.format(Instant.ofEpochSecond(t))
private fun tierTitle(t: String) = mapOf("super_vip" to "SUPER VIP", "vip" to "VIP", "top5" to "TOP-5", "boost" to "BOOST")[t] ?: t

// Test-facing controls: plain values only.

/** The owner renames the game server at [address] (hostname in server.cfg), as a claim asks. */
fun StandIn.renameGameServer(address: String, hostname: String) = synchronized(StandIn) {
    state.monitoring.hosts.first { it.address == address }.hostname = hostname
}

/** Lets every open ownership claim run out, as an hour passing would. */
fun StandIn.expireClaims() = synchronized(StandIn) {
    state.monitoring.listed.forEach { it.claimUntil = minOf(it.claimUntil, now() - 1) }
}

/** The server at [address] gets [tier] (at place [position], 0 for none) for a week, as bought on the website. */
fun StandIn.promote(address: String, tier: String, position: Int) = synchronized(StandIn) {
    state.monitoring.listed.first { it.address == address }.promos[tier] = Bought(now() + 7 * 86400, position, 0)
}

/** The monitoring routes, or null when the path is not one of them. */
internal fun monitoring(r: Req, st: State): Reply? {
    if (r.parts[0] != "mon") return null
    val ms = st.monitoring
    val me = r.session.account
    val mine = { ms.listed.find { it.id == r.parts.getOrNull(2)?.toLongOrNull() && it.owner == me.login } }
    return when {
        r.on("GET", "mon/form") -> ok(mapOf(
            "games" to ms.games.map { g -> gameJson(ms, g.first) + ("count" to ms.listed.count { it.game == g.first }) },
            "tag_categories" to ms.categories.map { (slug, name, color) -> mapOf("slug" to slug, "name" to name, "color" to color) },
            "link_types" to ms.linkTypes.map { (slug, label, vip) -> mapOf("slug" to slug, "label" to label, "placeholder" to "https://…", "vip_only" to vip) },
        ))
        r.on("GET", "mon/servers") -> {
            val list = ms.listed.filter { it.owner == me.login }
            ok(mapOf("total" to list.size, "games" to list.map { it.game }.distinct().map { gameJson(ms, it) }, "servers" to list.map { listJson(ms, it) }))
        }
        r.on("POST", "mon/probe") -> {
            val h = ms.hosts.find { it.address == r.str("address") } ?: return ok(mapOf("online" to false))
            ok(mapOf("online" to true, "server" to mapOf("hostname" to h.hostname, "map" to h.map, "num_players" to h.players, "max_players" to h.max),
                "game" to gameJson(ms, h.game) + ("confidence" to "high")))
        }
        r.on("POST", "mon/servers") -> add(r, ms)
        r.on("POST", "mon/servers/*/claim") -> claim(r, ms)
        r.on("POST", "mon/servers/*/claim/verify") -> verify(r, ms)
        else -> {
            val m = mine() ?: return r.notFound()
            when {
                r.on("GET", "mon/servers/*") -> ok(cardJson(ms, m))
                r.on("POST", "mon/servers/*") -> tags(r, ms, m)?.let { r.invalid(it) } ?: ok(mapOf("id" to m.id, "message" to r.t("Сохранено", "Saqlandi")))
                r.on("POST", "mon/servers/*/delete") -> { ms.listed -= m; ok(mapOf("id" to m.id, "message" to r.t("Сервер убран из мониторинга", "Server monitoringdan olib tashlandi"))) }
                r.on("POST", "mon/servers/*/design") -> design(r, ms, m)
                r.on("POST", "mon/servers/*/live") -> live(r, m)
                r.on("GET", "mon/servers/*/promo") -> ok(promoJson(ms, m, me.balance))
                r.on("GET", "mon/servers/*/promo/*/slots") -> ms.tiers.find { it.key == r.parts[4] && it.places > 0 }?.let { ok(slotsJson(ms, m, it)) } ?: r.notFound()
                r.on("POST", "mon/servers/*/promo/buy") -> buy(r, ms, m)
                else -> null
            }
        }
    }
}

private fun gameJson(ms: MonState, id: Long) = ms.games.first { it.first == id }.let { mapOf("id" to it.first, "slug" to it.second, "name" to it.third) }

internal fun listJson(ms: MonState, m: Listed): Map<String, Any?> {
    val h = ms.hosts.find { it.address == m.address }
    val services = ms.tiers.mapNotNull { t -> m.active(t.key)?.let { b ->
        mapOf("tier" to t.key, "label" to tierTitle(t.key), "ends_at" to ymd(b.end), "days_left" to ((b.end - now()) / 86400).toInt(),
            "position" to b.position.takeIf { it > 0 })
    } }
    return mapOf("id" to m.id, "name" to (h?.hostname ?: m.address), "address" to m.address, "map" to (h?.map ?: ""),
        "players" to (h?.players ?: 0), "max_players" to (h?.max ?: 0), "online" to (h != null), "game" to gameJson(ms, m.game),
        "country" to m.country.takeIf { it.isNotEmpty() }?.let { mapOf("code" to it, "name" to it) },
        "highest_tier" to (services.firstOrNull()?.get("tier") ?: ""), "services" to services,
        "hosting" to m.hosting?.let { mapOf("id" to it, "status" to "running", "locked" to false) })
}

private fun cardJson(ms: MonState, m: Listed): Map<String, Any?> = listJson(ms, m).filterKeys {
    it in setOf("id", "name", "address", "game", "online", "map", "players", "max_players")
} + mapOf("country" to m.country, "vip" to m.vip, "vip_color" to m.vipColor, "primary_tag" to m.primary, "extra_tags" to m.extra,
    "links" to m.links, "live" to m.live?.let { mapOf("enabled" to it.enabled, "strict_ip" to it.strictIp, "token" to it.token) })

private fun Req.list(key: String): List<String> = (json[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }.orEmpty()

/** Checks and takes the category, extra tags and website; gives the field errors instead when there are some. */
private fun tags(r: Req, ms: MonState, m: Listed?): Map<String, String>? {
    val primary = r.str("primary_tag")
    val extra = r.list("extra_tags").filter { it.isNotEmpty() && it != primary }.distinct()
    val site = r.str("website").trim()
    val errors = buildMap {
        if (ms.categories.none { it.first == primary }) put("primary_tag", r.t("Выберите категорию", "Toifani tanlang"))
        if (extra.size > 3) put("extra_tags", r.t("Не больше трёх тегов", "Uchtadan ko‘p emas"))
        if (extra.any { it.length > 20 }) put("extra_tags", r.t("Тег длиннее 20 символов", "Teg 20 belgidan uzun"))
        if (site.isNotEmpty() && !Regex("https?://[^\\s/]+\\.[^\\s]+").matches(site)) put("website", r.t("Ссылка вида https://…", "https://… ko‘rinishidagi havola"))
    }
    if (errors.isNotEmpty() || m == null) return errors.takeIf { it.isNotEmpty() }
    m.primary = primary; m.extra = extra
    if (site.isEmpty()) m.links -= "website" else m.links["website"] = site
    return null
}

private fun add(r: Req, ms: MonState): Reply {
    val address = r.str("address").trim()
    val game = (r.json["game_id"] as? JsonPrimitive)?.longOrNull ?: 0
    val errors = (tags(r, ms, null) ?: emptyMap()) + buildMap {
        val port = address.substringAfterLast(':', "").toIntOrNull()
        if (!Regex("(\\d{1,3}\\.){3}\\d{1,3}:\\d+").matches(address) || address.substringBefore(':').split('.').any { it.toInt() > 255 } || port !in 1..65535)
            put("address", r.t("Адрес вида IP:порт", "IP:port ko‘rinishidagi manzil"))
        if (ms.games.none { it.first == game }) put("game_id", r.t("Выберите игру", "O‘yinni tanlang"))
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    ms.listed.find { it.address == address }?.let { m ->
        return when (m.owner) {
            null -> fail(409, "claim_needed", r.t("Сервер уже в мониторинге без владельца", "Server monitoringda egasiz turibdi"), mapOf("claim_id" to m.id))
            r.session.account.login -> r.invalid(mapOf("address" to r.t("Этот сервер уже в вашем списке", "Bu server ro‘yxatingizda bor")))
            else -> r.invalid(mapOf("address" to r.t("Сервер уже добавил другой владелец", "Serverni boshqa egasi qo‘shgan")))
        }
    }
    val host = ms.hosts.find { it.address == address }
    val m = Listed(ms.nextId++, address, r.session.account.login, game, host?.country ?: "")
    tags(r, ms, m)
    ms.listed += m
    return ok(mapOf("id" to m.id, "created" to true, "geo_failed" to (host == null), "message" to
        if (host == null) r.t("Страну определить не удалось — сервер сохранён без неё.", "Davlatni aniqlab bo‘lmadi — server usiz saqlandi.")
        else r.t("Сервер добавлен и уже виден в общем списке.", "Server qo‘shildi va umumiy ro‘yxatda ko‘rinadi.")))
}

private fun unowned(r: Req, ms: MonState): Listed? = ms.listed.find { it.id == r.parts[2].toLongOrNull() && it.owner == null }

private fun newToken(m: Listed) {
    m.claimToken = "cstop-" + (100000..999999).random()
    m.claimUntil = now() + 3600
}

private fun claim(r: Req, ms: MonState): Reply {
    val m = unowned(r, ms) ?: return r.notFound()
    if (m.claimUntil <= now()) newToken(m)
    return ok(mapOf("state" to "pending", "token" to m.claimToken, "expires_at" to m.claimUntil))
}

private fun verify(r: Req, ms: MonState): Reply {
    val m = unowned(r, ms)?.takeIf { it.claimToken.isNotEmpty() } ?: return r.notFound()
    if (m.claimUntil <= now()) {
        newToken(m)
        return ok(mapOf("ok" to false, "reason" to "expired", "new_token" to m.claimToken,
            "text" to r.t("Код устарел — вот новый.", "Kod eskirdi — mana yangisi.")))
    }
    val h = ms.hosts.find { it.address == m.address }
        ?: return ok(mapOf("ok" to false, "reason" to "offline", "text" to r.t("Сервер не отвечает.", "Server javob bermayapti.")))
    if (m.claimToken !in h.hostname) return ok(mapOf("ok" to false, "reason" to "token_not_found", "hostname" to h.hostname,
        "text" to r.t("Код не найден в имени сервера.", "Kod server nomida topilmadi.")))
    m.owner = r.session.account.login
    m.claimToken = ""
    return ok(mapOf("ok" to true, "text" to r.t("Сервер подтверждён.", "Server tasdiqlandi.")))
}

private fun design(r: Req, ms: MonState, m: Listed): Reply {
    val color = r.str("vip_color")
    val socials = (r.json["socials"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull?.trim() ?: "" }.orEmpty()
    val errors = buildMap {
        if (color.isNotEmpty() && !m.vip) put("vip_color", r.t("Цвет доступен с VIP", "Rang VIP bilan"))
        if (color.isNotEmpty() && !Regex("#[0-9A-Fa-f]{6}").matches(color)) put("vip_color", r.t("Цвет вида #RRGGBB", "#RRGGBB ko‘rinishidagi rang"))
        socials.forEach { (k, v) ->
            val t = ms.linkTypes.find { it.first == k }
            when {
                t == null -> put("socials.$k", r.t("Нет такой ссылки", "Bunday havola yo‘q"))
                t.third && !m.vip && v.isNotEmpty() -> put("socials.$k", r.t("Доступно с VIP", "VIP bilan"))
                v.isNotEmpty() && !v.startsWith("https://") -> put("socials.$k", r.t("Ссылка вида https://…", "https://… ko‘rinishidagi havola"))
            }
        }
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    m.vipColor = color
    ms.linkTypes.forEach { (k) -> socials[k]?.takeIf { it.isNotEmpty() }?.let { m.links[k] = it } ?: m.links.remove(k) }
    return ok(mapOf("id" to m.id, "message" to r.t("Оформление сохранено", "Bezak saqlandi")))
}

private fun live(r: Req, m: Listed): Reply {
    val token = { java.util.UUID.randomUUID().toString().replace("-", "").take(24) }
    val l = m.live
    val message = when (r.str("act")) {
        "issue" -> { if (l == null) m.live = LiveSt(true, true, token()); r.t("Живая статистика подключена", "Jonli statistika ulandi") }
        "on" -> { (l ?: return r.notFound()).enabled = true; r.t("Включено", "Yoqildi") }
        "off" -> { (l ?: return r.notFound()).enabled = false; r.t("Приостановлено", "To‘xtatildi") }
        "strict" -> { (l ?: return r.notFound()).strictIp = true; r.t("Проверка IP включена", "IP tekshiruvi yoqildi") }
        "loose" -> { (l ?: return r.notFound()).strictIp = false; r.t("Проверка IP отключена", "IP tekshiruvi o‘chirildi") }
        "reissue" -> { (l ?: return r.notFound()).token = token(); r.t("Новый ключ выдан", "Yangi kalit berildi") }
        "remove" -> { m.live = null; r.t("Живая статистика отключена, данные удалены", "Jonli statistika o‘chirildi") }
        else -> return r.invalid(mapOf("act" to r.t("Нет такого действия", "Bunday amal yo‘q")))
    }
    return ok(mapOf("id" to m.id, "message" to message))
}

private fun tierJson(ms: MonState, m: Listed, t: TierDef): Map<String, Any?> {
    val online = ms.hosts.any { it.address == m.address }
    val blockedBy = if (t.key == "vip" && m.active("super_vip") != null) "super_vip" else null
    val ext = m.active(t.key) != null
    return mapOf(
        "allowed" to (online && blockedBy == null), "reason" to (if (!online) "offline" else if (blockedBy != null) "blocked" else null),
        "reason_term" to blockedBy, "terminates" to (if (t.key == "super_vip" && m.active("vip") != null) listOf("vip") else emptyList()),
        "is_extension" to ext, "needs_slot" to (t.places > 0 && !ext),
        "prices" to t.prices.map { (id, days, price) -> mapOf("price_id" to id, "days" to days, "price" to price, "base_price" to price) },
    )
}

private fun promoJson(ms: MonState, m: Listed, balance: Double): Map<String, Any?> {
    val boosted = ms.listed.filter { it.active("boost") != null }.sortedBy { it.promos["boost"]!!.end }
    val pos = boosted.indexOf(m) + 1
    return mapOf(
        "state" to ms.tiers.mapNotNull { t -> m.active(t.key)?.let { t.key to mapOf("active" to true, "end" to ymd(it.end), "position" to it.position, "rounds" to it.rounds) } }.toMap(),
        "tiers" to ms.tiers.associate { it.key to tierJson(ms, m, it) },
        "boost" to mapOf("mode" to "queue", "hours" to 1, "position" to pos.takeIf { it > 0 }?.let {
            mapOf("pos" to it, "total" to boosted.size, "capacity" to 3, "visible" to (it <= 3), "next_rotation_at" to (now() / 3600 + 1) * 3600,
                "rounds_left" to m.promos["boost"]!!.rounds)
        }),
        "balance" to balance,
    )
}

private fun holder(ms: MonState, tier: String, position: Int) = ms.listed.find { it.active(tier)?.position == position }

private fun slotsJson(ms: MonState, m: Listed, t: TierDef): Map<String, Any?> {
    val slots = (1..t.places).map { p ->
        val h = holder(ms, t.key, p)
        mapOf("position" to p, "taken" to (h != null), "mine" to (h === m), "end_at" to h?.let { ymd(it.promos[t.key]!!.end) },
            "server_name" to (h?.let { x -> ms.hosts.find { it.address == x.address }?.hostname ?: x.address } ?: ""),
            "side" to if (t.places == 2) listOf("left", "right")[p - 1] else "")
    }
    val ends = (1..t.places).mapNotNull { holder(ms, t.key, it)?.promos?.get(t.key)?.end }
    return mapOf("tier" to t.key, "all_taken" to (ends.size == t.places), "earliest_free_at" to ends.minOrNull()?.let(::ymd), "slots" to slots)
}

private fun buy(r: Req, ms: MonState, m: Listed): Reply {
    val priceId = (r.json["price_id"] as? JsonPrimitive)?.longOrNull
    val t = ms.tiers.find { d -> d.prices.any { it.first == priceId } } ?: return r.invalid(mapOf("price_id" to r.t("Нет такой цены", "Bunday narx yo‘q")))
    val (_, days, price) = t.prices.first { it.first == priceId }
    val tier = tierJson(ms, m, t)
    if (tier["allowed"] != true) return fail(409, "not_allowed", r.t("Сейчас это купить нельзя", "Hozir buni sotib bo‘lmaydi"))
    val position = (r.json["position"] as? JsonPrimitive)?.intOrNull ?: 0
    if (tier["needs_slot"] == true) {
        if (position !in 1..t.places) return r.invalid(mapOf("position" to r.t("Выберите место", "Joyni tanlang")))
        if (holder(ms, t.key, position) != null) return fail(409, "position_taken", r.t("Это место уже заняли", "Bu joy band qilindi"))
    }
    charge(r, price)?.let { return it }
    val b = m.active(t.key)
    if (b != null) { b.end += days * 86400L; b.rounds += if (t.key == "boost") days * 24 else 0 }
    else m.promos[t.key] = Bought(now() + days * 86400L, position, if (t.key == "boost") days * 24 else 0)
    if (t.key == "super_vip") m.promos -= "vip"
    return ok(mapOf("id" to m.id, "message" to r.t("Оплачено: ${tierTitle(t.key)} до ${ymd(m.promos[t.key]!!.end)}",
        "To‘landi: ${tierTitle(t.key)} ${ymd(m.promos[t.key]!!.end)} gacha")))
}
