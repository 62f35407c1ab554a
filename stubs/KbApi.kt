// Stand-in API, knowledge base part (API.md §9): a few articles in Russian and Uzbek under their
// categories, the search index that the app searches by itself, and the views that reading adds to
// (the most read make the popular list).
package stubs

internal class KbCat(val id: Long, val slug: String, val icon: String, val ru: String, val uz: String)

/** An article; [ru] and [uz] each hold its title, tags and HTML body. */
internal class KbDoc(val id: Long, val slug: String, val cat: KbCat, var views: Int, val ru: List<String>, val uz: List<String>)

internal class Kb {
    private val start = KbCat(1, "start", "rocket", "Первые шаги", "Birinchi qadamlar")
    private val servers = KbCat(2, "servers", "server", "Игровые серверы", "O‘yin serverlari")
    private val money = KbCat(3, "billing", "wallet", "Оплата", "To‘lov")
    val cats = listOf(start, servers, money)
    val docs = listOf(
        KbDoc(1, "first-server", start, 120,
            listOf("Как заказать первый сервер", "заказ, сервер",
                "<p>Откройте вкладку <b>Заказать</b>, выберите игру, слоты и срок.</p> <p>Сервер оплачивается с баланса и запускается за минуту.</p>"),
            listOf("Birinchi serverni qanday buyurtma qilish", "buyurtma, server",
                "<p><b>Buyurtma</b> bo‘limini oching, o‘yin, slotlar va muddatni tanlang.</p> <p>Server balansdan to‘lanadi va bir daqiqada ishga tushadi.</p>")),
        KbDoc(2, "pin-code", start, 40,
            listOf("PIN-код и вход по отпечатку", "pin, отпечаток, безопасность",
                "<p>PIN-код защищает приложение, когда вы возвращаетесь в него. Сменить его можно в профиле.</p>"),
            listOf("PIN-kod va barmoq izi bilan kirish", "pin, barmoq izi, xavfsizlik",
                "<p>PIN-kod ilovaga qaytganingizda uni himoya qiladi. Uni profilda o‘zgartirish mumkin.</p>")),
        KbDoc(3, "server-offline", servers, 95,
            listOf("Сервер не запускается", "запуск, ошибка, консоль",
                "<p>Посмотрите последние строки <b>консоли</b>: чаще всего мешает плагин или опечатка в server.cfg.</p> <p>1. Отключите новый плагин.<br>2. Верните прошлую версию конфига.</p>"),
            listOf("Server ishga tushmayapti", "ishga tushirish, xato, konsol",
                "<p><b>Konsol</b>ning oxirgi qatorlarini ko‘ring: ko‘pincha plagin yoki server.cfg dagi xato xalaqit beradi.</p> <p>1. Yangi plaginni o‘chiring.<br>2. Konfigning oldingi versiyasini qaytaring.</p>")),
        KbDoc(4, "install-plugin", servers, 60,
            listOf("Как установить плагин", "плагины, amx, файлы",
                "<p>Загрузите файл плагина в папку plugins через <b>Файлы</b> и перезапустите сервер.</p>"),
            listOf("Plaginni qanday o‘rnatish", "plaginlar, amx, fayllar",
                "<p>Plagin faylini <b>Fayllar</b> orqali plugins papkasiga yuklang va serverni qayta ishga tushiring.</p>")),
        KbDoc(5, "top-up", money, 80,
            listOf("Как пополнить баланс", "баланс, оплата, карта",
                "<p>Баланс пополняется на сайте картой Uzcard или Humo. Все услуги оплачиваются с баланса.</p>"),
            listOf("Balansni qanday to‘ldirish", "balans, to‘lov, karta",
                "<p>Balans saytda Uzcard yoki Humo kartasi bilan to‘ldiriladi. Barcha xizmatlar balansdan to‘lanadi.</p>")),
    )
}

/** The knowledge base routes for a signed-in request, or null when the path is not one of them. */
internal fun kb(r: Req, st: State): Reply? {
    val kb = st.kb
    val uz = r.header("Accept-Language") == "uz"
    val text = { d: KbDoc -> if (uz) d.uz else d.ru }
    val cat = { c: KbCat -> mapOf("id" to c.id, "slug" to c.slug, "title" to (if (uz) c.uz else c.ru), "icon" to c.icon,
        "cnt" to kb.docs.count { it.cat === c }) }
    return when {
        r.on("GET", "kb") -> ok(mapOf(
            "categories" to kb.cats.map(cat),
            "popular" to kb.docs.sortedByDescending { it.views }.take(3).map {
                mapOf("slug" to it.slug, "category" to it.cat.slug, "views" to it.views, "title" to text(it)[0])
            },
            "index" to kb.docs.map {
                val (title, tags, html) = text(it)
                val excerpt = html.replace(Regex("<(br|/?p)>"), " ").replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()
                mapOf("s" to it.slug, "c" to it.cat.slug, "t" to title, "g" to tags, "e" to excerpt)
            },
        ))
        r.on("GET", "kb/article/*") -> {
            val d = kb.docs.find { it.slug == r.parts[2] } ?: return r.notFound()
            d.views++
            ok(mapOf("id" to d.id, "slug" to d.slug, "title" to text(d)[0], "category_id" to d.cat.id, "html" to text(d)[2]))
        }
        r.on("GET", "kb/*") -> {
            val c = kb.cats.find { it.slug == r.parts[1] } ?: return r.notFound()
            ok(mapOf("category" to cat(c), "articles" to kb.docs.filter { it.cat === c }.map {
                mapOf("id" to it.id, "slug" to it.slug, "title" to text(it)[0], "tags" to text(it)[1], "views" to it.views)
            }))
        }
        else -> null
    }
}
