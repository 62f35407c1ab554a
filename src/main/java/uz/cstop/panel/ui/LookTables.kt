/*
 * Holds the two complete text tables for the panel's section screens. Each table is a Look filled
 * with section titles and subtitles, quick-action labels, empty-state headings with their
 * explanations, and counter texts. lookFor turns a language code into one of these tables, and
 * LocalLook is the channel that carries a table down the Compose tree to the screens that read it.
 * Both tables are top-level vals, so every caller shares the same two instances, and nothing here
 * changes them after they are built.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian and Uzbek strings for the sections. Russian is the default;
 * `lookFor` picks by language code.
 */

val LOOK_RU = Look(
    hello = { "Здравствуйте, $it" },
    sections = "Разделы",
    qTopUp = "Пополнить",
    qHistory = "История",
    qShop = "Магазин",
    qOrder = "Заказать",
    tServers = "Игровые серверы",
    tServersSub = "Управление, консоль, защита",
    tWeb = "Веб-хостинг",
    tWebSub = "Сайты на своём домене",
    tMon = "Мониторинг",
    tMonSub = "Свои серверы в общем списке",
    tProjects = "Проекты",
    tProjectsSub = "Страница, новости, отзывы",
    tTg = "Telegram-бот",
    tTgSub = "Уведомления и карточки",
    tKb = "База знаний",
    tKbSub = "Ответы и инструкции",
    tShop = "Магазин ключей",
    tShopSub = "Игры с оплатой с баланса",
    balanceSub = "Все услуги оплачиваются с баланса",
    shopSub = "Лицензионные ключи — сразу после оплаты",
    purchasesSub = "Ключи, купленные в магазине",
    webSub = "Сайты, почта и базы на вашем домене",
    monSub = "Ваши серверы в общем списке gamelist.example",
    projectsSub = "Страница сообщества с новостями и отзывами",
    tgSub = "Уведомления о серверах и карточки в группы",
    kbSub = "Ответы на частые вопросы и пошаговые инструкции",
    profileSub = "Имя, почта, пароль и безопасность",
    devicesSub = "Телефоны, на которых выполнен вход",
    emptyMoves = "Операций пока нет",
    emptyMovesText = "Здесь появятся пополнения и списания.",
    emptyInvoices = "Счетов пока нет",
    emptyPurchases = "Покупок пока нет",
    emptyPurchasesText = "Ключи игр, купленные в магазине, появятся здесь.",
    emptyWeb = "Сайтов пока нет",
    emptyWebText = "Закажите хостинг для своего домена — сайт, почта и базы данных в одной панели.",
    emptyMon = "Серверов в мониторинге нет",
    emptyMonText = "Добавьте свой сервер — его увидят игроки, а вы сможете продвигать его.",
    emptyProjects = "Проектов пока нет",
    emptyProjectsText = "Соберите страницу своего сообщества: серверы, новости, отзывы игроков.",
    emptyNews = "Новостей пока нет",
    emptyNewsText = "Расскажите игрокам об обновлениях и событиях.",
    emptyReviews = "Отзывов пока нет",
    emptyReviewsText = "Когда игроки оценят проект, отзывы появятся здесь.",
    emptySubs = "Серверов в чатах нет",
    emptySubsText = "Добавьте сервер — бот будет сообщать о падениях и присылать карточки.",
    nothingFound = "Ничего не нашлось",
    nothingFoundText = "Попробуйте другие слова или загляните в рубрики.",
    filesSub = "Файлы сервера, корзина, версии",
    configSub = "Настройки игры и server.cfg",
    emptyShop = "Товаров пока нет",
    sites = { "сайтов: $it" },
    servers = { "серверов: $it" },
    projects = { "проектов: $it" },
)

/**
 * Uzbek counterpart of LOOK_RU, built with the same named arguments so every field of Look gets a
 * value in both languages. Strings that take a value are lambdas, so the argument is spliced in at
 * call time. For example, servers(3) gives "serverlar: 3" and hello("Ali") gives "Assalomu
 * alaykum, Ali". The text uses the modifier-letter apostrophe (‘) as Uzbek Latin spelling does.
 * Replacing it with an ASCII quote changes the text that is shown.
 */
val LOOK_UZ = Look(
    hello = { "Assalomu alaykum, $it" },
    sections = "Bo‘limlar",
    qTopUp = "To‘ldirish",
    qHistory = "Tarix",
    qShop = "Do‘kon",
    qOrder = "Buyurtma",
    tServers = "O‘yin serverlari",
    tServersSub = "Boshqaruv, konsol, himoya",
    tWeb = "Veb-xosting",
    tWebSub = "O‘z domeningizdagi saytlar",
    tMon = "Monitoring",
    tMonSub = "Serverlaringiz umumiy ro‘yxatda",
    tProjects = "Loyihalar",
    tProjectsSub = "Sahifa, yangiliklar, sharhlar",
    tTg = "Telegram-bot",
    tTgSub = "Xabarnomalar va kartochkalar",
    tKb = "Bilimlar bazasi",
    tKbSub = "Javoblar va yo‘riqnomalar",
    tShop = "Kalitlar do‘koni",
    tShopSub = "Balansdan to‘lanadigan o‘yinlar",
    balanceSub = "Barcha xizmatlar balansdan to‘lanadi",
    shopSub = "Litsenziya kalitlari — to‘lovdan so‘ng darhol",
    purchasesSub = "Do‘kondan sotib olingan kalitlar",
    webSub = "Domeningizda saytlar, pochta va bazalar",
    monSub = "Serverlaringiz gamelist.example umumiy ro‘yxatida",
    projectsSub = "Yangiliklar va sharhlar bilan hamjamiyat sahifasi",
    tgSub = "Serverlar haqida xabarlar va guruhlarga kartochkalar",
    kbSub = "Ko‘p so‘raladigan savollarga javoblar va yo‘riqnomalar",
    profileSub = "Ism, pochta, parol va xavfsizlik",
    devicesSub = "Kirish amalga oshirilgan telefonlar",
    emptyMoves = "Hozircha amallar yo‘q",
    emptyMovesText = "Bu yerda to‘ldirish va yechimlar paydo bo‘ladi.",
    emptyInvoices = "Hozircha hisoblar yo‘q",
    emptyPurchases = "Hozircha xaridlar yo‘q",
    emptyPurchasesText = "Do‘kondan sotib olingan o‘yin kalitlari shu yerda paydo bo‘ladi.",
    emptyWeb = "Hozircha saytlar yo‘q",
    emptyWebText = "Domeningiz uchun xosting buyurtma qiling — sayt, pochta va bazalar bitta panelda.",
    emptyMon = "Monitoringda serverlar yo‘q",
    emptyMonText = "Serveringizni qo‘shing — uni o‘yinchilar ko‘radi, siz esa reklama qila olasiz.",
    emptyProjects = "Hozircha loyihalar yo‘q",
    emptyProjectsText = "Hamjamiyatingiz sahifasini yarating: serverlar, yangiliklar, sharhlar.",
    emptyNews = "Hozircha yangiliklar yo‘q",
    emptyNewsText = "O‘yinchilarga yangilanishlar va voqealar haqida aytib bering.",
    emptyReviews = "Hozircha sharhlar yo‘q",
    emptyReviewsText = "O‘yinchilar loyihani baholaganda sharhlar shu yerda paydo bo‘ladi.",
    emptySubs = "Chatlarda serverlar yo‘q",
    emptySubsText = "Server qo‘shing — bot tushishlar haqida xabar beradi va kartochkalar yuboradi.",
    nothingFound = "Hech narsa topilmadi",
    nothingFoundText = "Boshqa so‘zlarni sinab ko‘ring yoki ruknlarga qarang.",
    filesSub = "Server fayllari, savat, versiyalar",
    configSub = "O‘yin sozlamalari va server.cfg",
    emptyShop = "Hozircha mahsulotlar yo‘q",
    sites = { "saytlar: $it" },
    servers = { "serverlar: $it" },
    projects = { "loyihalar: $it" },
)

/**
 * Created with staticCompositionLocalOf, so Compose does not track each read of LocalLook.current.
 * If a CompositionLocalProvider above supplies a different table, such as switching from
 * lookFor("ru") to lookFor("uz"), everything under that provider recomposes. The default lambda
 * runs only when a composable reads LocalLook with no provider above it, and it returns the shared
 * LOOK_RU.
 */
val LocalLook = staticCompositionLocalOf { LOOK_RU }

/**
 * Compares the whole string with "uz", case-sensitively, so only that exact code selects LOOK_UZ.
 * For example, lookFor("uz") gives LOOK_UZ, but lookFor("UZ"), lookFor("uz-UZ") and lookFor("en")
 * all give LOOK_RU. A caller holding a full locale tag must reduce it to the bare lowercase
 * language code first. The result is always one of the two shared instances and never a new table.
 */
fun lookFor(lang: String): Look = when (lang) {
    "uz" -> LOOK_UZ
    else -> LOOK_RU
}
