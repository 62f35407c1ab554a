/*
 * Holds every label of the Telegram bot settings screen in a Russian and an Uzbek version, each
 * built as one TgS value of fixed strings plus small formatting lambdas. A screen picks a table
 * with tgFor from a language code, puts it into LocalTg, and composables read the current table
 * and call the lambdas with live values such as a username, a price or a count. LocalTg is a
 * static composition local, so swapping the provided table re-runs every composable under the
 * provider instead of tracking individual readers; this suits a value that changes only when the
 * user switches language.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * No field has a default, so adding a field here forces both tables below to supply it before the
 * code compiles. The lambda fields let each language place values in its own word order, and
 * callers must pass arguments in the declared order. For example, limits takes groups, max groups,
 * servers and max servers: limits(2, 5, 1, 3) yields "Группы: 2 из 5 · серверы: 1 из 3" in Russian
 * but "Guruhlar: 5 dan 2 · serverlar: 3 dan 1" in Uzbek. Likewise buyQ takes feature, price text
 * and days. For an unknown feature key, feat echoes the key itself and featHint returns an empty
 * string.
 */
data class TgS(
    val title: String, val off: String, val linkTitle: String, val linkText: String,
    val link: String, val linked: (String) -> String,
    val botLang: String, val chats: String, val dm: String,
    val noGroups: String, val subs: String, val noSubs: String, val add: String,
    val chat: String, val server: String, val address: String,
    val alertsOff: String, val alertsOn: String, val alertsLive: String, val digest: String,
    val digestHint: String, val autopost: String, val minutes: (Int) -> String, val offWord: String,
    val test: String, val remove: String, val removeQ: String, val save: String,
    val card: String, val photo: String,
    val showMap: String, val showVotes: String, val showLink: String,
    val buttons: String,
    val showChart: String, val showPlayers: String,
    val brandText: String, val hideBrand: String, val color: String,
    val cardLang: String,
    // Funksiyalar (modullar) + limitlar
    val features: String,
    val feat: (String) -> String, val featHint: (String) -> String,
    val until: (String) -> String, val free: String, val buy: (String) -> String,
    val buyQ: (String, String, Int) -> String, val locked: (String) -> String,
    val limits: (Int, Int, Int, Int) -> String, val unlimited: String,
    val unlink: String, val unlinkQ: String, val foreign: String,
)

/** Russian strings of the Telegram screen; the feature names and hints follow the keys the API sends. */
val TG_RU = TgS(
    title = "Telegram-бот", off = "Бот сейчас выключен. Загляните позже.",
    linkTitle = "Привяжите Telegram",
    linkText = "Откройте бота и нажмите «Старт» — он будет присылать уведомления о ваших серверах и карточки в группы.",
    link = "Открыть бота", linked = { "Привязан: @$it" },
    botLang = "Язык бота", chats = "Чаты", dm = "Личные сообщения",
    noGroups = "Добавьте бота в свою группу — она появится здесь.",
    subs = "Серверы в чатах", noSubs = "Серверов в чатах пока нет.", add = "Добавить",
    chat = "Чат", server = "Мой сервер", address = "Любой адрес (IP:порт)",
    alertsOff = "Сообщать о падении", alertsOn = "Сообщать о восстановлении", alertsLive = "События с сервера (live)",
    digest = "Сводка за день", digestHint = "Время ЧЧ:ММ; пусто — без сводки",
    autopost = "Автопост карточки", minutes = { "каждые $it мин" }, offWord = "выкл.",
    test = "Тестовый пост", remove = "Убрать", removeQ = "Убрать сервер из чата?", save = "Сохранить",
    card = "Карточка сервера", photo = "Картинка карты",
    showMap = "Название карты", showVotes = "Голоса", showLink = "Ссылка на сервер",
    buttons = "Кнопки под постом",
    showChart = "График онлайна", showPlayers = "Список игроков",
    brandText = "Своя подпись (до 40 символов)", hideBrand = "Скрыть подпись хостинга", color = "Цвет (#RRGGBB)",
    cardLang = "Язык карточки",
    features = "Функции",
    feat = { when (it) { "brand" -> "Свой бренд"; "autopost" -> "Автопост"; else -> it } },
    featHint = {
        when (it) {
            "brand" -> "Своя подпись на карточках, без подписи хостинга"
            "autopost" -> "Бот сам публикует карточку сервера каждые N минут"
            else -> ""
        }
    },
    until = { "оплачено до $it" }, free = "бесплатно", buy = { "Купить · $it" },
    buyQ = { f, p, d -> "Купить «$f» за $p на $d дн.? Сумма спишется с баланса." },
    locked = { "Доступно с функцией «$it»" },
    limits = { g, mg, s, ms -> "Группы: $g из $mg · серверы: $s из $ms" }, unlimited = "Без ограничений",
    unlink = "Отвязать Telegram", unlinkQ = "Отвязать Telegram? Личные уведомления перестанут приходить.",
    foreign = "чужой сервер",
)

/** Uzbek set, with the same named arguments as TG_RU, so every field is filled in both. */
val TG_UZ = TgS(
    title = "Telegram-bot", off = "Bot hozir o‘chirilgan. Keyinroq qarang.",
    linkTitle = "Telegramni ulang",
    linkText = "Botni oching va «Start»ni bosing — u serverlaringiz haqida xabarlar va guruhlarga kartochkalar yuboradi.",
    link = "Botni ochish", linked = { "Ulangan: @$it" },
    botLang = "Bot tili", chats = "Chatlar", dm = "Shaxsiy xabarlar",
    noGroups = "Botni guruhingizga qo‘shing — u shu yerda paydo bo‘ladi.",
    subs = "Chatlardagi serverlar", noSubs = "Chatlarda hozircha serverlar yo‘q.", add = "Qo‘shish",
    chat = "Chat", server = "Mening serverim", address = "Istalgan manzil (IP:port)",
    alertsOff = "Tushganda xabar berish", alertsOn = "Tiklanganda xabar berish", alertsLive = "Serverdan voqealar (live)",
    digest = "Kunlik hisobot", digestHint = "Vaqt SS:DD; bo‘sh — hisobotsiz",
    autopost = "Kartochka avtoposti", minutes = { "har $it daqiqada" }, offWord = "o‘chiq",
    test = "Sinov posti", remove = "Olib tashlash", removeQ = "Server chatdan olib tashlansinmi?", save = "Saqlash",
    card = "Server kartochkasi", photo = "Xarita rasmi",
    showMap = "Xarita nomi", showVotes = "Ovozlar", showLink = "Serverga havola",
    buttons = "Post ostidagi tugmalar",
    showChart = "Onlayn grafigi", showPlayers = "O‘yinchilar ro‘yxati",
    brandText = "O‘z imzongiz (40 belgigacha)", hideBrand = "Xosting imzosini yashirish", color = "Rang (#RRGGBB)",
    cardLang = "Kartochka tili",
    features = "Funksiyalar",
    feat = { when (it) { "brand" -> "O‘z brendingiz"; "autopost" -> "Avtopost"; else -> it } },
    featHint = {
        when (it) {
            "brand" -> "Kartochkalarda o‘z imzongiz, xosting imzosisiz"
            "autopost" -> "Bot server kartochkasini har N daqiqada o‘zi joylaydi"
            else -> ""
        }
    },
    until = { "$it gacha to‘langan" }, free = "bepul", buy = { "Sotib olish · $it" },
    buyQ = { f, p, d -> "«$f» $p ga $d kunga sotib olinsinmi? Summa balansdan yechiladi." },
    locked = { "«$it» funksiyasi bilan mavjud" },
    limits = { g, mg, s, ms -> "Guruhlar: $mg dan $g · serverlar: $ms dan $s" }, unlimited = "Cheklovlarsiz",
    unlink = "Telegramni uzish", unlinkQ = "Telegram uzilsinmi? Shaxsiy xabarlar kelmay qoladi.",
    foreign = "begona server",
)

/** Russian when no provider is present; MainActivity provides the table of the current language. */
val LocalTg = staticCompositionLocalOf { TG_RU }

/** Uzbek for "uz", Russian for any other code. */
fun tgFor(lang: String): TgS = if (lang == "uz") TG_UZ else TG_RU
