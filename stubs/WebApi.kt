// Stand-in API, web hosting part (API.md §7): the hosting behind the panel (a Plesk server, which
// can't be had here) with the sites that each account rents: the list and the NS servers, the order
// form, quotes and orders, and each site's card and actions. Creating and deleting a site run in the
// background and end a few seconds later; the paid term and the credit follow the clock. The demo
// account starts with one site whose paid term has ended.
package stubs

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToLong

private const val DAY = 86_400L

/** A plan's counts: disk in GB, domains, databases, mailboxes. */
internal data class WebCounts(val disk: Int, val dom: Int, val db: Int, val mail: Int) {
    fun json() = mapOf("disk" to disk, "dom" to dom, "db" to db, "mail" to mail)
    fun zip(o: WebCounts, f: (Int, Int) -> Int) = WebCounts(f(disk, o.disk), f(dom, o.dom), f(db, o.db), f(mail, o.mail))
}

/** What the hosting sells: the counts it allows, prices a month and prepaid periods with their discount in %. */
internal object WebPlan {
    val ns = listOf("ns1.panel.example", "ns2.panel.example")
    val min = WebCounts(1, 1, 0, 0)
    val max = WebCounts(50, 10, 10, 20)
    private val price = mapOf("min" to 15_000.0, "disk_gb" to 8_000.0, "domain" to 5_000.0, "db" to 3_000.0, "mail" to 2_000.0)
    val periods = listOf(1 to 0.0, 3 to 5.0, 6 to 10.0, 12 to 20.0)

    fun monthly(p: WebCounts) = price["min"]!! + (p.disk - 1) * price["disk_gb"]!! + (p.dom - 1) * price["domain"]!! +
        p.db * price["db"]!! + p.mail * price["mail"]!!

    fun clamp(p: WebCounts, floor: WebCounts = min) = p.zip(floor, ::maxOf).zip(max, ::minOf)

    fun form() = mapOf(
        "ready" to true, "currency" to "UZS", "ns" to ns, "pick" to WebCounts(1, 1, 1, 1).json(), "price" to price,
        "limits" to mapOf("disk" to listOf(min.disk, max.disk), "dom" to listOf(min.dom, max.dom),
            "db" to listOf(min.db, max.db), "mail" to listOf(min.mail, max.mail)),
        "mailbox_quota_mb" to 1024,
        "periods" to periods.map { (m, pct) -> mapOf("months" to m, "mul" to 1 - pct / 100, "discount_pct" to pct) },
    )

    /** The price of [p] for [months] (one of the periods, else one month), the period's discount taken off. */
    fun quote(p: WebCounts, months: Int): Map<String, Any> {
        val (m, pct) = periods.find { it.first == months } ?: periods[0]
        val full = monthly(p) * m
        return mapOf("pick" to p.json(), "months" to m, "month" to monthly(p), "month_full" to full,
            "discount_pct" to pct, "total" to (full * (1 - pct / 100)).roundToLong().toDouble())
    }
}

/** The hosting's state: every account's sites and each account's panel password (one panel account for all its sites). */
internal class Hosting(st: State) {
    val sites = mutableListOf<HostedSite>()
    val panelPasswords = HashMap<Long, String>()
    val panelKeys = HashMap<String, Account>() // one-time keys of the panel's sign-in links

    init {
        val t = now()
        sites += HostedSite(st.nextId++, st.accounts[0], "mysite.uz", WebCounts(2, 2, 2, 2), t - 2 * DAY, t - 62 * DAY).apply {
            status = "active"; usedMb = 312; used = WebCounts(1, 1, 1, 1)
            event("created", "Сайт создан", t - 62 * DAY)
            event("expired", "Срок оплаты закончился, сайт приостановлен", t - 2 * DAY)
        }
    }

    /** Ends the creating and deleting whose time has come. */
    fun settle() {
        val ms = System.currentTimeMillis()
        sites.filter { it.status == "pending" && ms >= it.doneAt }.forEach { it.status = "active" }
        sites.removeAll { it.status == "deleting" && ms >= it.doneAt }
    }
}

internal class HostedSite(val id: Long, val owner: Account, val domain: String, var pick: WebCounts, var expiresAt: Long, val createdAt: Long) {
    var status = "pending" // pending, active or deleting; an active site past its term shows as suspended
    var doneAt = System.currentTimeMillis() + 2000 // when the creating or deleting ends
    var price = WebPlan.monthly(pick)
    var usedMb = 1L
    var used = WebCounts(1, 1, 0, 0)
    var graceUntil: Long? = null // the credit's end
    var creditTaken = false // once a paid period
    var ftpPassword = secret()
    val events = mutableListOf<Map<String, Any>>()

    fun event(type: String, msg: String, at: Long = now()) {
        events.add(0, mapOf("id" to events.size + 1, "type" to type, "msg" to msg, "by_admin" to false, "at" to at))
    }

    val expired get() = now() > expiresAt
    val onCredit get() = expired && (graceUntil ?: 0) >= now()
    val suspended get() = status == "active" && expired && !onCredit
    /** Days left of what is paid or deferred, which a resize charges for. */
    val days get() = ceil(((if (onCredit) graceUntil!! else expiresAt) - now()).coerceAtLeast(0) / DAY.toDouble()).toInt()
    /** A resize is offered for a running site, paid or on credit. */
    val resizable get() = status == "active" && !suspended
    val floor get() = WebPlan.clamp(used)
    private val young get() = now() - createdAt < 30 * DAY
    /** The credit defers a payment that is due, once a paid period, from the second month. */
    val canCredit get() = expired && !creditTaken && !young

    fun json(h: Hosting): Map<String, Any?> = mapOf(
        "id" to id, "domain" to domain, "url" to "https://$domain", "status" to if (suspended) "suspended" else status,
        "ssl" to true, "price_month" to price, "expires_at" to expiresAt, "days_left" to days.takeIf { !expired },
        "expired" to expired, "grace_until" to graceUntil.takeIf { onCredit }, "on_credit" to onCredit,
        "suspend_reason" to if (suspended) "expired" else "", "panel_open" to (status == "active"),
        "credit" to mapOf("can" to canCredit, "days" to 7, "until" to now() + 7 * DAY, "active_until" to graceUntil.takeIf { onCredit },
            "why" to when { young -> "young"; creditTaken -> "used"; !expired -> "later"; else -> "" }),
        "limits" to mapOf("disk_mb" to pick.disk * 1024L, "domains" to pick.dom, "db" to pick.db, "mail" to pick.mail),
        "usage" to mapOf("disk_mb" to usedMb, "disk_pct" to usedMb * 100.0 / (pick.disk * 1024)),
        "ftp" to mapOf("host" to "ftp.$domain", "url" to "ftp://ftp.$domain", "login" to "ftp$id", "password" to ftpPassword)
            .takeIf { status != "pending" },
        "panel" to mapOf("host" to StandIn.self.substringAfter("://"), "url" to "${StandIn.self}/plesk/", "login" to owner.login,
            "password" to h.panelPasswords.getOrPut(owner.id, ::secret)),
        "resize" to mapOf("cur" to pick.json(), "used" to used.json(), "floor" to floor.json(), "max" to WebPlan.max.json(),
            "was" to price, "days" to days).takeIf { resizable },
        "events" to events,
    )
}

private fun secret() = UUID.randomUUID().toString().replace("-", "").take(12)

/** A count from the query or the body. */
private fun Req.int(key: String) = (url.queryParameter(key) ?: str(key)).toIntOrNull() ?: 0
private fun Req.pick() = WebCounts(int("disk"), int("dom"), int("db"), int("mail"))

/** The hosting panel's sign-in link, opened outside the app: signs in once with the key that panel-login gave. */
internal fun hostingPanel(r: Req, st: State): Reply? {
    if (r.method != "GET" || r.path != "/plesk/login") return null
    val a = st.web.panelKeys.remove(r.url.queryParameter("key")) ?: return r.notFound()
    return Reply(200, "Plesk: signed in as ${a.login}.\n".toByteArray(), "text/plain; charset=utf-8")
}

/** The web hosting routes for a signed-in request, or null when the path is not one of them. */
internal fun web(r: Req, st: State): Reply? {
    if (r.parts[0] != "web") return null
    val h = st.web
    h.settle()
    val a = r.session.account
    return when {
        r.on("GET", "web") -> ok(mapOf("ready" to true, "currency" to "UZS", "ns" to WebPlan.ns,
            "subs" to h.sites.filter { it.owner === a }.map { it.json(h) }))
        r.on("GET", "web/order") -> ok(WebPlan.form())
        r.on("GET", "web/quote") -> ok(WebPlan.quote(WebPlan.clamp(r.pick()), r.int("months")))
        r.on("POST", "web/order") -> order(r, st)
        else -> {
            val s = h.sites.find { it.owner === a && it.id == r.parts.getOrNull(1)?.toLongOrNull() } ?: return r.notFound()
            site(r, h, s)
        }
    }
}

private fun order(r: Req, st: State): Reply {
    val domain = r.str("domain").trim().lowercase()
    val bad = when {
        !Regex("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,24}").matches(domain) -> r.t("Неверный домен", "Domen noto‘g‘ri")
        st.web.sites.any { it.domain == domain } -> r.t("Этот домен уже подключён", "Bu domen allaqachon ulangan")
        else -> null
    }
    if (bad != null) return r.invalid(mapOf("domain" to bad))
    val pick = WebPlan.clamp(r.pick())
    val q = WebPlan.quote(pick, r.int("months"))
    charge(r, q["total"] as Double)?.let { return it }
    val s = HostedSite(st.nextId++, r.session.account, domain, pick, now() + (q["months"] as Int) * 30 * DAY, now())
    s.event("created", "Сайт создан")
    st.web.sites += s
    return ok(mapOf("id" to s.id, "status" to s.status, "message" to r.t("Сайт создаётся", "Sayt yaratilmoqda")))
}

private fun site(r: Req, h: Hosting, s: HostedSite): Reply? {
    if (r.on("GET", "web/*")) return ok(s.json(h))
    if (r.parts.size != 3) return null
    if (s.status != "active") return fail(409, "busy", r.t("Сайт ещё создаётся или удаляется", "Sayt hali yaratilmoqda yoki o‘chirilmoqda"))
    val op = r.parts[2]
    val done = { msg: String, more: Map<String, Any> -> ok(mapOf("id" to s.id, "status" to s.status, "message" to msg) + more) }
    return when {
        r.on("GET", "web/*/resize-quote") || r.on("POST", "web/*/resize") -> {
            if (!s.resizable) return fail(409, "suspended", r.t("Сайт приостановлен — сначала продлите его", "Sayt to‘xtatilgan — avval uzaytiring"))
            val next = WebPlan.clamp(r.pick(), s.floor)
            val monthly = WebPlan.monthly(next)
            val charge = ((monthly - s.price) * s.days / 30).coerceAtLeast(0.0).roundToLong().toDouble()
            if (r.method == "GET") return ok(mapOf("next" to next.json(), "monthly" to monthly, "was" to s.price, "days" to s.days,
                "charge" to charge, "down" to (monthly < s.price)))
            charge(r, charge)?.let { return it }
            s.pick = next; s.price = monthly
            s.event("resize", "Ресурсы изменены")
            done(r.t("Ресурсы изменены", "Resurslar o‘zgartirildi"), emptyMap())
        }
        r.method != "POST" -> null
        op == "renew" -> {
            charge(r, s.price)?.let { return it }
            s.expiresAt = (if (s.expired && !s.onCredit) now() else s.expiresAt) + 30 * DAY
            s.graceUntil = null; s.creditTaken = false
            s.event("renew", "Продлён на месяц")
            done(r.t("Сайт продлён на месяц", "Sayt bir oyga uzaytirildi"), emptyMap())
        }
        op == "credit" -> {
            if (!s.canCredit) return fail(409, "credit", r.t("Отсрочку сейчас взять нельзя", "Hozir kechiktirib bo‘lmaydi"))
            s.graceUntil = now() + 7 * DAY; s.creditTaken = true
            s.event("credit", "Оплата отложена на 7 дн.")
            done(r.t("Оплата отложена на 7 дней", "To‘lov 7 kunga kechiktirildi"), emptyMap())
        }
        op == "sync" -> {
            s.event("sync", "Данные обновлены из панели")
            done(r.t("Данные обновлены", "Ma’lumotlar yangilandi"), emptyMap())
        }
        op == "ftp-reset" -> {
            s.ftpPassword = secret()
            s.event("ftp", "Пароль FTP изменён")
            done(r.t("Пароль FTP изменён", "FTP paroli o‘zgartirildi"), mapOf("password" to s.ftpPassword))
        }
        op == "panel-reset" -> {
            h.panelPasswords[s.owner.id] = secret()
            s.event("panel", "Пароль панели изменён")
            done(r.t("Пароль панели изменён", "Panel paroli o‘zgartirildi"), mapOf("password" to h.panelPasswords[s.owner.id]!!))
        }
        op == "panel-login" -> {
            val key = secret().also { h.panelKeys[it] = s.owner }
            done("", mapOf("url" to "${StandIn.self}/plesk/login?key=$key"))
        }
        op == "delete" -> {
            if (r.str("confirm").trim().lowercase() != s.domain)
                return r.invalid(mapOf("confirm" to r.t("Адрес сайта не совпадает", "Sayt manzili mos emas")))
            s.status = "deleting"; s.doneAt = System.currentTimeMillis() + 2000
            done(r.t("Сайт удаляется", "Sayt o‘chirilmoqda"), emptyMap())
        }
        else -> null
    }
}
