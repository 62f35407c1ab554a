/*
 * Holds the monitoring panel's UI text in two languages, Russian and Uzbek, each as one positional
 * MonS instance. Plain labels are strings, and parameterised messages are lambdas that build the
 * text from the values passed in. Tier names are not translated: one private tierName function
 * serves both language sets. monsFor maps a language code to one of the two sets. LocalMonS hands
 * the chosen set down a Compose tree and falls back to Russian when nothing is provided.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Arguments are matched by position, so this list and MONS_UZ must both follow the MonS
 * constructor's parameter order exactly. Swapping two neighbouring String arguments still compiles
 * and silently shows the wrong label. The two-argument "занято" lambda appends " до e" only when e
 * is non-empty: n="3", e="" gives "занято: 3".
 */
val MONS_RU = MonS(
    "Мониторинг",
    "Добавить сервер",
    "Ваших серверов в мониторинге пока нет.",
    "Все",
    "в сети",
    "не отвечает",
    { online, total -> "$online/$total" },
    "Скрыт администрацией",
    "у нас на хостинге",
    "Адрес сервера",
    "IP:порт, например 203.0.113.10:27015",
    "Проверяю адрес…",
    "Сервер сейчас не отвечает — добавить всё равно можно, игру выберите сами.",
    "Игра",
    { "Похоже на $it" },
    "Категория",
    "Дополнительные теги",
    "До трёх: вторая категория или свой ярлык",
    "Свой ярлык",
    "Сайт (необязательно)",
    "Добавить в мониторинг",
    "Сервер добавлен и уже виден в общем списке.",
    "Страну определить не удалось — сервер сохранён без неё.",
    "Подтвердить владение",
    "Этот адрес уже есть в мониторинге без владельца. Подтвердите, что сервер ваш:",
    { "Добавьте $it в имя сервера (hostname) — в server.cfg или консолью, смените карту и нажмите «Проверить»." },
    { "Код действует до $it" },
    "Проверить",
    { "Сейчас сервер называется: $it" },
    "Сервер подтверждён — он ваш.",
    "Категория и теги",
    "Изменить",
    "Сохранить",
    "Оформление VIP",
    "Цвет плашки",
    "Оформление доступно с VIP, SUPER VIP или TOP-5.",
    "Сбросить",
    "Живая статистика",
    "Плагин присылает игроков и счёт в реальном времени. Только CS 1.6 из Узбекистана.",
    "Подключить",
    "Включить",
    "Приостановить",
    "Только с IP сервера",
    "Данные принимаются только с адреса сервера",
    "С любого адреса",
    "Новый ключ",
    "Сделать новый ключ? Старый перестанет работать — его нужно заменить в cstop_live.cfg.",
    "Отключить и удалить данные",
    "Отключить живую статистику и удалить все её данные? Отменить нельзя.",
    "Ключ плагина",
    "Скачать плагин",
    "Распакуйте архив в папку мода, впишите ключ в addons/amxmodx/configs/cstop_live.cfg: cstop_token \"ключ\", смените карту.",
    { "данные приходили $it" },
    "в эфире",
    "данных ещё не было",
    { "Данные пришли не с IP сервера ($it). Если так и задумано — выберите «С любого адреса»." },
    "Продвижение",
    "Убрать из мониторинга",
    { "Убрать $it из мониторинга? Удалится всё: голоса, статистика, история, живой эфир и привязка к проектам." },
    "Открыть сервер на хостинге",
    // платные места и условия
    ::tierName,
    {
        // Maps a tier code to its description. Any code other than the four listed yields an empty
        // string rather than the raw code, unlike tierName, which echoes unknown codes back.
        when (it) {
            "super_vip" -> "Одно из 2 мест в шапке сайта"
            "vip" -> "Цветная плашка, ссылки и оформление"
            "top5" -> "Одно из 5 мест наверху списка своей игры"
            "boost" -> "Поднятие сервера в списке"
            else -> ""
        }
    },
    { "до $it" },
    "активно",
    { "место $it" },
    { "$it раундов" },
    { "$it дн." },
    "продлить",
    { "Недоступно, пока активно ${tierName(it)}" },
    "Серверам из бесплатной страны BOOST не продаётся — поднятие у них бесплатное.",
    { "При покупке отменится: $it" },
    "Выберите место",
    { n, e -> "занято: $n" + if (e.isNotEmpty()) " до $e" else "" },
    "ваше",
    "свободно",
    { "Все места заняты. Первое освободится $it." },
    { "Купить · $it" },
    { t, p, b -> "Купить $t за $p? Сумма спишется с баланса (сейчас $b)." },
    { n, d -> "Место в очереди BOOST: $n из $d" },
    "виден в списке",
    "пока за пределами видимых мест",
    { "следующее поднятие $it" },
    { "Баланс: $it" },
    "Покупать можно только серверу в сети.",
    "Слева в шапке",
    "Справа в шапке",
)

/**
 * Must stay aligned argument-for-argument with MONS_RU, since both are positional calls to the
 * same constructor. In the BOOST queue lambda below, n=4 and d=10 render as "10 dan 4", where the
 * Russian text renders "4 из 10".
 */
val MONS_UZ = MonS(
    "Monitoring",
    "Server qo‘shish",
    "Monitoringda hozircha serverlaringiz yo‘q.",
    "Hammasi",
    "tarmoqda",
    "javob bermayapti",
    { online, total -> "$online/$total" },
    "Administratsiya tomonidan yashirilgan",
    "bizning xostingda",
    "Server manzili",
    "IP:port, masalan 203.0.113.10:27015",
    "Manzil tekshirilmoqda…",
    "Server hozir javob bermayapti — baribir qo‘shish mumkin, o‘yinni o‘zingiz tanlang.",
    "O‘yin",
    { "$it ga o‘xshaydi" },
    "Toifa",
    "Qo‘shimcha teglar",
    "Uchtagacha: ikkinchi toifa yoki o‘z yorlig‘ingiz",
    "O‘z yorlig‘i",
    "Sayt (ixtiyoriy)",
    "Monitoringga qo‘shish",
    "Server qo‘shildi va umumiy ro‘yxatda ko‘rinmoqda.",
    "Mamlakatni aniqlab bo‘lmadi — server mamlakatsiz saqlandi.",
    "Egalikni tasdiqlash",
    "Bu manzil monitoringda egasiz bor. Server sizniki ekanini tasdiqlang:",
    { "$it ni server nomiga (hostname) qo‘shing — server.cfg yoki konsol orqali, xaritani almashtiring va «Tekshirish»ni bosing." },
    { "Kod $it gacha amal qiladi" },
    "Tekshirish",
    { "Hozir server nomi: $it" },
    "Server tasdiqlandi — u sizniki.",
    "Toifa va teglar",
    "O‘zgartirish",
    "Saqlash",
    "VIP bezagi",
    "Plashka rangi",
    "Bezak VIP, SUPER VIP yoki TOP-5 bilan mavjud.",
    "Tiklash",
    "Jonli statistika",
    "Plagin o‘yinchilar va hisobni real vaqtda yuboradi. Faqat O‘zbekistondagi CS 1.6.",
    "Ulash",
    "Yoqish",
    "To‘xtatib turish",
    "Faqat server IP sidan",
    "Ma’lumotlar faqat server manzilidan qabul qilinadi",
    "Istalgan manzildan",
    "Yangi kalit",
    "Yangi kalit yaratilsinmi? Eskisi ishlamay qoladi — uni cstop_live.cfg da almashtirish kerak.",
    "O‘chirish va ma’lumotlarni yo‘q qilish",
    "Jonli statistika o‘chirilib, barcha ma’lumotlari yo‘q qilinsinmi? Qaytarib bo‘lmaydi.",
    "Plagin kaliti",
    "Plaginni yuklab olish",
    "Arxivni mod papkasiga oching, kalitni addons/amxmodx/configs/cstop_live.cfg ga yozing: cstop_token \"kalit\", xaritani almashtiring.",
    { "ma’lumot $it kelgan" },
    "efirda",
    "hali ma’lumot kelmagan",
    { "Ma’lumot server IP sidan kelmadi ($it). Agar shunday bo‘lishi kerak bo‘lsa — «Istalgan manzildan»ni tanlang." },
    "Reklama",
    "Monitoringdan olib tashlash",
    { "$it monitoringdan olib tashlansinmi? Hammasi o‘chadi: ovozlar, statistika, tarix, jonli efir va loyihalarga bog‘lanish." },
    "Serverni xostingda ochish",
    // платные места и условия
    ::tierName,
    {
        // Same tier codes as the Russian description table, and the same empty-string result for
        // unknown codes.
        when (it) {
            "super_vip" -> "Sayt sarlavhasidagi 2 joydan biri"
            "vip" -> "Rangli plashka, havolalar va bezak"
            "top5" -> "O‘z o‘yini ro‘yxati tepasidagi 5 joydan biri"
            "boost" -> "Serverni ro‘yxatda ko‘tarish"
            else -> ""
        }
    },
    { "$it gacha" },
    "faol",
    { "$it-joy" },
    { "$it raund" },
    { "$it kun" },
    "uzaytirish",
    { "${tierName(it)} faol ekan, mavjud emas" },
    "Bepul mamlakat serverlariga BOOST sotilmaydi — ular uchun ko‘tarish bepul.",
    { "Sotib olinganda bekor bo‘ladi: $it" },
    "Joyni tanlang",
    { n, e -> "band: $n" + if (e.isNotEmpty()) ", $e gacha" else "" },
    "sizniki",
    "bo‘sh",
    { "Hamma joylar band. Birinchisi $it bo‘shaydi." },
    { "Sotib olish · $it" },
    { t, p, b -> "$t $p ga sotib olinsinmi? Summa balansdan yechiladi (hozir $b)." },
    // Uzbek word order: total first, then position
    { n, d -> "BOOST navbatidagi o‘rin: $d dan $n" },
    "ro‘yxatda ko‘rinadi",
    "hozircha ko‘rinadigan joylardan tashqarida",
    { "keyingi ko‘tarish $it" },
    { "Balans: $it" },
    "Faqat tarmoqdagi serverga sotib olish mumkin.",
    "Sarlavhada chapda",
    "Sarlavhada o‘ngda",
)

/**
 * A static local does not track reads, so providing a different MonS recomposes the entire
 * provided subtree. That cost is acceptable because the language changes rarely. Composables read
 * outside any provider get MONS_RU.
 */
val LocalMonS = staticCompositionLocalOf { MONS_RU }

/**
 * Shared by both language sets, both through the ::tierName reference and inside the "unavailable
 * while active" lambdas. It can be declared after the vals that use it because a top-level
 * function does not depend on initialisation order. For example, "top5" gives "TOP-5", while an
 * unlisted code such as "gold" is returned unchanged.
 */
private fun tierName(t: String) = when (t) {
    "super_vip" -> "SUPER VIP"; "vip" -> "VIP"; "top5" -> "TOP-5"; "boost" -> "BOOST"; else -> t
}

/**
 * The match is exact and case-sensitive. Only "uz" selects Uzbek, so "UZ", "en" or an empty string
 * all fall back to Russian.
 */
fun monsFor(lang: String): MonS = when (lang) {
    "uz" -> MONS_UZ
    else -> MONS_RU
}
