// Stand-in API, Telegram part (API.md §10): the panel's Telegram bot as the app sees it. The owner's
// Telegram account is linked through the bot's deep link, which points back at this server (opening
// it links, as pressing Start in the bot does); the chats the bot is in carry their server card
// settings; chats are subscribed to servers; test posts; paid features bought from the balance.
// The demo account starts linked, with its private chat and one group.
package stubs

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

internal class TgChatRec(val id: Long, val type: String, val title: String, val username: String) {
    var lang = "ru"
    // Flags go out as 0/1, as the API's PHP side writes them.
    var settings: Map<String, Any> = mapOf("photo" to 1, "show_map" to 1, "show_votes" to 1, "show_link" to 1, "buttons" to 1,
        "show_chart" to 0, "show_players" to 0, "brand_text" to "", "hide_brand" to 0, "color" to "")

    fun json() = mapOf("chat_id" to id, "type" to type, "title" to title, "username" to username, "lang" to lang, "settings" to settings)
}

/** A chat's subscription to a server; [options] are the alerts (0/1), the digest time and the autopost minutes. */
internal class TgSubRec(val id: Long, val chat: TgChatRec, val server: Map<String, Any>, val foreign: Boolean, var options: Map<String, Any>) {
    fun json() = mapOf("id" to id, "chat_id" to chat.id, "chat_title" to chat.title, "chat_type" to chat.type,
        "server" to server, "foreign" to foreign) + options
}

internal class TgPaid(val price: Double, val days: Int) {
    var until = 0L
    val active get() = until > now()
}

internal class Telegram(val account: Account) {
    val username = account.login
    var lang = "ru"
    var key = UUID.randomUUID().toString().replace("-", "")
    var dm: TgChatRec? = TgChatRec(700100200, "private", account.name, username)
    val groups = mutableListOf(TgChatRec(-1001700100200, "supergroup", "Demo Clan", "democlan"))
    val subs = mutableListOf<TgSubRec>()
    val features = linkedMapOf("brand" to TgPaid(15000.0, 30), "autopost" to TgPaid(10000.0, 30))
    val maxGroups = 3
    val maxServers = 5

    init { account.telegram = true }

    val linked get() = dm != null
    val chats get() = listOfNotNull(dm) + groups
}

/** The bot's deep link, opened outside the app: links the account whose key it carries. */
internal fun telegramBot(r: Req, st: State): Reply? {
    if (r.method != "GET" || r.path != "/bot/start") return null
    val tg = st.telegram.takeIf { it.key == r.url.queryParameter("key") } ?: return r.notFound()
    tg.dm = TgChatRec(700100200, "private", tg.account.name, tg.username)
    tg.account.telegram = true
    tg.key = UUID.randomUUID().toString().replace("-", "")
    return Reply(200, "Telegram linked: go back to the app.\n".toByteArray(), "text/plain; charset=utf-8")
}

/** The Telegram routes for a signed-in request, or null when the path is not one of them. */
internal fun telegram(r: Req, st: State): Reply? {
    if (r.parts[0] != "telegram") return null
    val tg = st.telegram.takeIf { it.account === r.session.account } ?: return r.notFound()
    val sub = { tg.subs.find { it.id == r.parts[2].toLongOrNull() } }
    return when {
        r.on("GET", "telegram") -> ok(mapOf(
            "ready" to true, "bot" to "panel_bot", "linked" to tg.linked, "username" to tg.username, "lang" to tg.lang,
            "link_url" to "${StandIn.self}/bot/start?key=${tg.key}", "dm" to tg.dm?.json(),
            "groups" to tg.groups.map { it.json() }, "subscriptions" to tg.subs.map { it.json() },
            "features" to tg.features.mapValues { (_, f) ->
                mapOf("enabled" to 1, "price" to f.price, "days" to f.days, "free" to 0, "until" to f.until, "active" to if (f.active) 1 else 0)
            },
            "free_user" to false, "allow_foreign" to true,
            "limits" to mapOf("unlimited" to false, "groups" to tg.groups.size, "servers" to tg.subs.size,
                "max_groups" to tg.maxGroups, "max_servers" to tg.maxServers),
        ))
        r.on("POST", "telegram/unlink") -> {
            // The private chat goes with the link; the groups and their servers stay with the account.
            tg.subs.removeAll { it.chat === tg.dm }
            tg.dm = null
            tg.account.telegram = false
            ok(mapOf("message" to r.t("Telegram отвязан", "Telegram uzildi")))
        }
        r.on("POST", "telegram/lang") -> {
            if (r.str("lang") !in listOf("ru", "uz")) return r.wrong("lang", r.t("Нет такого языка", "Bunday til yo‘q"))
            tg.lang = r.str("lang")
            ok(mapOf("message" to r.t("Язык бота сохранён", "Bot tili saqlandi")))
        }
        r.on("POST", "telegram/chat") -> saveChat(r, tg)
        r.on("POST", "telegram/subscriptions") -> subscribe(r, st, tg)
        r.on("POST", "telegram/subscriptions/*") -> {
            val s = sub() ?: return r.notFound()
            if (r.flag("delete") == 1) {
                tg.subs -= s
                return ok(mapOf("message" to r.t("Сервер убран из чата", "Server chatdan olib tashlandi")))
            }
            withOptions(r, tg) { s.options = it; ok(mapOf("message" to r.t("Сохранено", "Saqlandi"))) }
        }
        r.on("POST", "telegram/subscriptions/*/test") -> {
            val s = sub() ?: return r.notFound()
            ok(mapOf("message" to r.t("Тестовый пост отправлен в «${s.chat.title}»", "Sinov posti «${s.chat.title}» ga yuborildi")))
        }
        r.on("POST", "telegram/buy") -> {
            val f = tg.features[r.str("feature")] ?: return r.notFound()
            charge(r, f.price)?.let { return it }
            f.until = maxOf(f.until, now()) + f.days * 86400L
            val date = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(Instant.ofEpochSecond(f.until).atZone(ZoneId.of("Asia/Tashkent")))
            ok(mapOf("message" to r.t("Оплачено до $date", "$date gacha to‘landi"), "until" to f.until))
        }
        else -> null
    }
}

/** A wrong field: the bot's API names the fault itself in the message, and the field in details. */
private fun Req.wrong(field: String, message: String) = fail(422, "validation", message, mapOf("fields" to mapOf(field to message)))

/** A JSON flag as 0/1, whether sent as a boolean, a number or a string. */
private fun Req.flag(key: String): Int = (json[key] as? JsonPrimitive)?.let { p ->
    p.booleanOrNull?.let { if (it) 1 else 0 } ?: p.intOrNull?.coerceIn(0, 1)
} ?: 0

private fun saveChat(r: Req, tg: Telegram): Reply {
    val chat = tg.chats.find { it.id.toString() == r.str("chat_id") } ?: return r.notFound()
    val brand = r.str("brand_text")
    val errors = buildMap {
        if (brand.length > 40) put("brand_text", r.t("Не длиннее 40 символов", "40 belgidan oshmasin"))
        if (!Regex("(#[0-9a-fA-F]{6})?").matches(r.str("color"))) put("color", r.t("Цвет вида #1E88E5", "#1E88E5 ko‘rinishidagi rang"))
        if (r.str("lang") !in listOf("ru", "uz")) put("lang", r.t("Нет такого языка", "Bunday til yo‘q"))
    }
    errors.values.firstOrNull()?.let { return fail(422, "validation", it, mapOf("fields" to errors)) }
    val flags = listOf("photo", "show_map", "show_votes", "show_link", "buttons", "show_chart", "show_players", "hide_brand")
    val next = flags.associateWith { r.flag(it) } + mapOf("brand_text" to brand, "color" to r.str("color"))
    if (!tg.features.getValue("brand").active && (next["brand_text"] != chat.settings["brand_text"] || next["hide_brand"] != chat.settings["hide_brand"]))
        return fail(403, "feature_off", r.t("Своя подпись — платная функция «Свой бренд»", "O‘z imzongiz — «O‘z brendingiz» pullik funksiyasi"))
    chat.settings = next
    chat.lang = r.str("lang")
    return ok(mapOf("message" to r.t("Карточка сохранена", "Kartochka saqlandi")))
}

private fun subscribe(r: Req, st: State, tg: Telegram): Reply {
    val chat = tg.chats.find { it.id.toString() == r.str("chat_id") }
        ?: return r.wrong("chat_id", r.t("Нет такого чата", "Bunday chat yo‘q"))
    // A server of mine is one of my monitoring list; any other address is a foreign one.
    val mine = r.str("server_id").takeIf { it.isNotEmpty() }?.let { id ->
        st.monitoring.listed.find { it.id.toString() == id && it.owner == r.session.account.login } ?: return r.notFound()
    }
    val address = mine?.address ?: r.str("address").trim()
    if (!Regex("[A-Za-z0-9.-]+:[0-9]{2,5}").matches(address))
        return r.wrong("address", r.t("Адрес вида IP:порт", "IP:port ko‘rinishidagi manzil"))
    if (tg.subs.any { it.chat === chat && it.server["address"] == address })
        return fail(409, "exists", r.t("Этот сервер уже есть в чате", "Bu server chatda allaqachon bor"))
    if (tg.subs.size >= tg.maxServers)
        return fail(409, "limit", r.t("Достигнут предел серверов", "Serverlar chegarasiga yetildi"))
    val server = mine?.let { m -> listJson(st.monitoring, m).filterKeys { it in setOf("id", "name", "address", "online", "map", "players", "max_players") }.mapValues { it.value ?: "" } }
        ?: mapOf("id" to 0, "name" to address, "address" to address, "online" to false, "map" to "", "players" to 0, "max_players" to 0)
    return withOptions(r, tg) {
        tg.subs += TgSubRec(st.nextId++, chat, server, mine == null, it)
        ok(mapOf("message" to r.t("Сервер добавлен в «${chat.title}»", "Server «${chat.title}» ga qo‘shildi"), "foreign" to (mine == null)))
    }
}

/** Checks the subscription options of the request (alerts, digest time, autopost) and hands them to [use]; gives the error when they are wrong. */
private fun withOptions(r: Req, tg: Telegram, use: (Map<String, Any>) -> Reply): Reply {
    val digest = r.str("digest_time")
    val autopost = r.str("autopost_min").toIntOrNull() ?: -1
    if (digest.isNotEmpty() && !Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(digest))
        return r.wrong("digest_time", r.t("Время вида 09:00", "09:00 ko‘rinishidagi vaqt"))
    if (autopost < 0) return r.wrong("autopost_min", r.t("Число минут", "Daqiqalar soni"))
    if (autopost > 0 && !tg.features.getValue("autopost").active)
        return fail(403, "feature_off", r.t("Автопост — платная функция", "Avtopost — pullik funksiya"))
    return use(mapOf("alerts_offline" to r.flag("alerts_offline"), "alerts_online" to r.flag("alerts_online"),
        "alerts_live" to r.flag("alerts_live"), "digest_time" to digest, "autopost_min" to autopost))
}
