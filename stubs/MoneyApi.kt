// Stand-in API, money part (API.md §5 and §6): the balance with its invoices and money moves, an
// invoice's details, the key shop (a purchase hands out a product key) and the purchases, and the
// game-server order: its catalog, the quote (which fits the values to the game's limits) and the
// order, which adds a server to the servers list, paid for the months bought. Funds come only from
// the website's top-up, which is not rebuilt: what is paid is taken from the balance by charge
// (StandIn.kt), which also writes the money move; only tests set the balance.
package stubs

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal class InvoiceRec(val id: Long, val amount: Double, val system: String, val state: String, val description: String,
                          val createdAt: Long, val paidAt: Long?, val items: List<Map<String, Any?>>) {
    fun json(full: Boolean) = mapOf("id" to id, "amount" to amount, "currency" to "UZS", "system" to system,
        "paid" to (state == "paid"), "state" to state, "description" to description, "created_at" to createdAt,
        "paid_at" to paidAt, "items" to if (full) items else null)
}

internal class ProductRec(val id: Long, val slug: String, val title: String, val subtitle: String, val description: String,
                          val price: Double, val game: String, var stock: Int) {
    fun json() = mapOf("id" to id, "slug" to slug, "title" to title, "subtitle" to subtitle, "description" to description,
        "price" to price, "currency" to "UZS", "game" to game, "in_stock" to (stock > 0))
}

/** One account's money history, newest last: invoices, moves and bought keys. */
internal class Books {
    val invoices = mutableListOf<InvoiceRec>()
    val moves = mutableListOf<Map<String, Any>>()
    val purchases = mutableListOf<Map<String, Any>>()

    init {
        // A year of past months: a card top-up each month, all spent on the servers' rent.
        for (k in 12 downTo 1) {
            val at = now() - k * 30 * 86400L
            val sum = if (k % 3 == 0) 120000.0 else 60000.0
            invoices += InvoiceRec(5000L + 13 - k, sum, "paycstop", "paid", "Пополнение баланса", at, at + 120,
                listOf(mapOf("id" to 13 - k, "service" to "topup", "days" to 0, "amount" to sum, "applied_at" to at + 120)))
            move(sum, "gateway", "Пополнение картой", sum, at + 120)
            move(-sum, "hosting", "Аренда сервера «Demo Public»", 0.0, at + 3600)
        }
        invoices += InvoiceRec(5013, 60000.0, "paycstop", "pending", "VIP в мониторинге на 7 дней", now() - 86400, null,
            listOf(mapOf("id" to 13, "service" to "vip", "server_id" to 3, "days" to 7, "amount" to 60000.0)))
    }

    fun move(amount: Double, method: String, label: String, after: Double, at: Long = now()) {
        moves += mapOf("id" to moves.size + 1L, "amount" to amount, "before" to after - amount, "after" to after,
            "method" to method, "label" to label, "status" to "done", "at" to at)
    }
}

/** An orderable game: its limits, the build's components (the first core is the default) and the presets. */
internal class OrderGameRec(val id: Long, val game: String, val plan: String, val maps: List<String>,
                            val components: List<Map<String, Any>>, val presets: List<Map<String, Any>>) {
    fun json() = mapOf("id" to id, "game" to game, "plan" to plan, "accent" to "", "components" to components, "presets" to presets,
        "limits" to mapOf("slots" to listOf(10, 32), "ram" to listOf(512, 4096), "ram_step" to 256, "disk" to listOf(1024, 20480),
            "disk_step" to 1024, "disk_default" to 5120))
}

internal class Money {
    val books = HashMap<Account, Books>()
    val products = listOf(
        ProductRec(1, "cs2-prime", "Counter-Strike 2 Prime", "Steam", "Статус Prime: рейтинговые матчи и награды.", 180000.0, "cs2", 5),
        ProductRec(2, "half-life", "Half-Life", "Steam", "Классика, с которой начался Counter-Strike.", 45000.0, "cs16", 3),
        ProductRec(3, "left-4-dead-2", "Left 4 Dead 2", "Steam", "Кооператив на четверых.", 30000.0, "l4d2", 0),
    )
    val games = listOf(
        OrderGameRec(1, "cs16", "Counter-Strike 1.6", listOf("de_dust2", "de_inferno", "de_nuke"),
            listOf(component(11, "rehlds", "core", "ReHLDS", "3.13"), component(12, "metamod-r", "addon", "Metamod-r", "1.3"),
                component(13, "amxmodx", "addon", "AMX Mod X", "1.10")),
            listOf(mapOf("name" to "Public", "hint" to "ReHLDS · Metamod-r · AMX Mod X", "core" to 11, "addons" to listOf(12, 13),
                "desc" to "Готовый паблик с админкой"))),
        OrderGameRec(2, "cs2", "Counter-Strike 2", listOf("de_mirage", "de_dust2", "de_inferno"),
            listOf(component(21, "cs2", "core", "Counter-Strike 2", "1.40"), component(22, "metamod", "addon", "Metamod:Source", "2.0")),
            emptyList()),
        OrderGameRec(3, "css", "Counter-Strike: Source", listOf("de_dust2", "de_inferno", "cs_office"),
            listOf(component(31, "srcds", "core", "SRCDS", "9540945"), component(32, "sourcemod", "addon", "SourceMod", "1.12")),
            emptyList()),
    )
    val offered = mutableListOf<String>() // the games the catalog offers; empty offers all
    val locations = listOf(mapOf("id" to 1, "slug" to "tas", "name" to "Ташкент", "country" to "UZ"),
        mapOf("id" to 2, "slug" to "msk", "name" to "Москва", "country" to "RU"))
    val periods = listOf(1, 3, 6, 12)

    fun of(a: Account) = books.getOrPut(a) { Books() }

    private fun component(id: Long, slug: String, kind: String, name: String, version: String) =
        mapOf("id" to id, "slug" to slug, "kind" to kind, "name" to name, "version" to version, "default" to true)
}

/** The money routes for a signed-in request, or null when the path is not one of them. */
internal fun money(r: Req, st: State): Reply? {
    val a = r.session.account
    val b = st.money.of(a)
    val page = { name: String -> (r.url.queryParameter(name)?.toIntOrNull() ?: 1).coerceAtLeast(1) }
    return when {
        r.on("GET", "balance") -> ok(mapOf("balance" to a.balance, "currency" to "UZS",
            "topup" to mapOf("enabled" to true, "min" to 1000, "max" to 10_000_000),
            "invoices" to pageOf(b.invoices.reversed().map { it.json(false) }, page("page")),
            "log" to pageOf(b.moves.reversed(), page("log_page"))))
        r.on("GET", "balance/invoices/*") -> b.invoices.find { it.id == r.parts[2].toLongOrNull() }?.let { ok(it.json(true)) } ?: r.notFound()
        r.on("GET", "shop") -> ok(st.money.products.map { it.json() })
        r.on("POST", "shop/*/buy") -> {
            val p = st.money.products.find { it.slug == r.parts[1] } ?: return r.notFound()
            if (p.stock == 0) return fail(409, "out_of_stock", r.t("Товар закончился", "Mahsulot tugadi"))
            charge(r, p.price, p.title)?.let { return it }
            p.stock--
            val key = List(3) { (1..5).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }.joinToString("-")
            b.purchases += mapOf("id" to st.nextId++, "product" to p.slug, "title" to p.title, "game" to p.game, "price" to p.price,
                "currency" to "UZS", "status" to "done", "key" to key, "bought_at" to now())
            ok(b.purchases.last())
        }
        r.on("GET", "purchases") -> ok(b.purchases.reversed())
        r.on("GET", "order/catalog") -> ok(mapOf("available" to true, "balance" to a.balance, "periods" to st.money.periods,
            "games" to st.money.games.filter { st.money.offered.isEmpty() || it.game in st.money.offered }.map { it.json() },
            "locations" to st.money.locations, "discount" to mapOf("max_pct" to 15)))
        r.on("GET", "order/quote") -> {
            val q = { n: String -> r.url.queryParameter(n)?.toIntOrNull() ?: 0 }
            val g = st.money.games.find { it.id == q("game_id").toLong() } ?: return r.notFound()
            ok(quote(st, q("slots"), q("ram"), q("disk"), q("months")))
        }
        r.on("POST", "order") -> order(r, st)
        else -> null
    }
}

/** Writes what charge took from the balance as a money move, under the area that took it. */
internal fun charged(r: Req, price: Double, label: String) {
    val method = when (r.parts[0]) { "shop" -> "shop"; "order", "servers", "web" -> "hosting"; else -> "service" }
    StandIn.state.money.of(r.session.account).move(-price, method, label.ifEmpty { r.t("Оплата услуг", "Xizmatlar to‘lovi") }, r.session.account.balance)
}

private fun pageOf(items: List<Any>, page: Int) =
    mapOf("total" to items.size, "page" to page, "per_page" to 10, "items" to items.drop((page - 1) * 10).take(10))

/** The price of a server, with the values fitted to the game's limits and steps: per slot, per 256 MB of RAM and per GB of disk a month, less the discount for a longer term. */
private fun quote(st: State, slots: Int, ram: Int, disk: Int, months: Int): Map<String, Any> {
    val s = slots.coerceIn(10, 32)
    val m = (ram.toDouble() / 256).roundToInt().times(256).coerceIn(512, 4096)
    val d = (disk.toDouble() / 1024).roundToInt().times(1024).coerceIn(1024, 20480)
    val n = st.money.periods.lastOrNull { it <= months } ?: st.money.periods[0]
    val full = (s * 2000 + m / 256 * 5000 + d / 1024 * 1000) * n.toDouble()
    val pct = when { n >= 12 -> 15; n >= 6 -> 10; n >= 3 -> 5; else -> 0 }
    return mapOf("price" to full * (100 - pct) / 100, "full" to full, "discount_pct" to pct, "slots" to s, "ram_mb" to m,
        "disk_mb" to d, "months" to n)
}

private fun order(r: Req, st: State): Reply {
    val int = { k: String -> (r.json[k] as? JsonPrimitive)?.intOrNull ?: 0 }
    val g = st.money.games.find { it.id == int("game_id").toLong() }
    val loc = st.money.locations.find { it["id"] == int("location_id") }
    val errors = buildMap {
        if (g == null) put("game_id", r.t("Нет такой игры", "Bunday o‘yin yo‘q"))
        if (loc == null) put("location_id", r.t("Нет такой локации", "Bunday joylashuv yo‘q"))
        if (r.str("name").isBlank()) put("name", r.t("Укажите название", "Nomini kiriting"))
    }
    if (g == null || loc == null || errors.isNotEmpty()) return r.invalid(errors)
    val q = quote(st, int("slots"), int("ram"), int("disk"), int("months").coerceAtLeast(1))
    charge(r, q["price"] as Double, r.str("name").trim())?.let { return it }
    // The build: the chosen core, else the game's default one.
    val core = g.components.find { it["id"] == int("core").toLong() } ?: g.components.first()
    val id = st.servers.maxOf { it.id } + 1
    val s = GameServer(id, r.session.account, r.str("name").trim(), g.game, "Start", "127.0.0.1:${27008 + id}", g.maps[0], g.maps,
        q["slots"] as Int, q["ram_mb"] as Int, q["disk_mb"] as Int, listOf(core["slug"] as String, core["version"] as String, core["name"] as String))
    s.paidUntil = now() + (q["months"] as Int) * 30 * 86400L // paid for the months bought
    s.events += GameEvent(st.nextId++, now(), "created", "build", s.build[2], r.session.account.login)
    st.servers += s
    return ok(mapOf("server_id" to id, "message" to r.t("Сервер создан", "Server yaratildi")))
}
