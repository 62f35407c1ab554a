package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian and Uzbek strings for the sections. Russian is the default;
 * `lookFor` picks by language code.
 */

val LOOK_RU = Look(
    hello = { "Здравствуйте, $it" },
    sections = "Разделы",
    fill = "Пополнить",
    history = "История",
    shop = "Магазин",
    orderHub = "Заказать",
    hostSection = "Игровые серверы",
    hostSectionDesc = "Управление, консоль, защита",
    hosting = "Веб-хостинг",
    hostingDesc = "Сайты на своём домене",
    monitoring = "Мониторинг",
    monitoringDesc = "Свои серверы в общем списке",
    projects = "Проекты",
    projectsDesc = "Страница, новости, отзывы",
    tgBot = "Telegram-бот",
    tgBotDesc = "Уведомления и карточки",
    kb = "База знаний",
    kbDesc = "Ответы и инструкции",
    keysShop = "Магазин ключей",
    keysShopDesc = "Игры с оплатой с баланса",
    payWallet = "Все услуги оплачиваются с баланса",
    payKeys = "Лицензионные ключи — сразу после оплаты",
    keysEmpty = "Ключи, купленные в магазине",
    saHosting = "Сайты, почта и базы на вашем домене",
    saMonitoring = "Ваши серверы в общем списке gamelist.example",
    saProjects = "Страница сообщества с новостями и отзывами",
    saTgBot = "Уведомления о серверах и карточки в группы",
    saKb = "Ответы на частые вопросы и пошаговые инструкции",
    profileFooter = "Имя, почта, пароль и безопасность",
    orderSub = "Телефоны, на которых выполнен вход",
    orderEmpty = "Операций пока нет",
    orderEmptySub = "Здесь появятся пополнения и списания.",
    fillEmpty = "Счетов пока нет",
    fillEmptySub = "Покупок пока нет",
    fillEmptySub2 = "Ключи игр, купленные в магазине, появятся здесь.",
    sitesEmpty = "Сайтов пока нет",
    sitesEmptySub = "Закажите хостинг для своего домена — сайт, почта и базы данных в одной панели.",
    monitoringEmpty = "Серверов в мониторинге нет",
    monitoringEmptySub = "Добавьте свой сервер — его увидят игроки, а вы сможете продвигать его.",
    projectsEmpty = "Проектов пока нет",
    projectsEmptySub = "Соберите страницу своего сообщества: серверы, новости, отзывы игроков.",
    newsEmpty = "Новостей пока нет",
    newsEmptySub = "Расскажите игрокам об обновлениях и событиях.",
    reviewsEmpty = "Отзывов пока нет",
    reviewsEmptySub = "Когда игроки оценят проект, отзывы появятся здесь.",
    tgEmpty = "Серверов в чатах нет",
    tgEmptySub = "Добавьте сервер — бот будет сообщать о падениях и присылать карточки.",
    noResults = "Ничего не нашлось",
    noResultsSub = "Попробуйте другие слова или загляните в рубрики.",
    moreFiles = "Файлы сервера, корзина, версии",
    moreSettings = "Настройки игры и server.cfg",
    shopEmpty = "Товаров пока нет",
    statSites = { "сайтов: $it" },
    statServers = { "серверов: $it" },
    statProjects = { "проектов: $it" },
)

/**
 * Uzbek counterpart of LOOK_RU, built with the same named arguments so every field of Look gets a
 * value in both languages. Strings that take a value are lambdas, so the argument is spliced in at
 * call time. For example, statServers(3) gives "serverlar: 3" and hello("Ali") gives "Assalomu
 * alaykum, Ali". The text uses the modifier-letter apostrophe (‘) as Uzbek Latin spelling does.
 * Replacing it with an ASCII quote changes the text that is shown.
 */
val LOOK_UZ = Look(
    hello = { "Assalomu alaykum, $it" },
    sections = "Bo‘limlar",
    fill = "To‘ldirish",
    history = "Tarix",
    shop = "Do‘kon",
    orderHub = "Buyurtma",
    hostSection = "O‘yin serverlari",
    hostSectionDesc = "Boshqaruv, konsol, himoya",
    hosting = "Veb-xosting",
    hostingDesc = "O‘z domeningizdagi saytlar",
    monitoring = "Monitoring",
    monitoringDesc = "Serverlaringiz umumiy ro‘yxatda",
    projects = "Loyihalar",
    projectsDesc = "Sahifa, yangiliklar, sharhlar",
    tgBot = "Telegram-bot",
    tgBotDesc = "Xabarnomalar va kartochkalar",
    kb = "Bilimlar bazasi",
    kbDesc = "Javoblar va yo‘riqnomalar",
    keysShop = "Kalitlar do‘koni",
    keysShopDesc = "Balansdan to‘lanadigan o‘yinlar",
    payWallet = "Barcha xizmatlar balansdan to‘lanadi",
    payKeys = "Litsenziya kalitlari — to‘lovdan so‘ng darhol",
    keysEmpty = "Do‘kondan sotib olingan kalitlar",
    saHosting = "Domeningizda saytlar, pochta va bazalar",
    saMonitoring = "Serverlaringiz gamelist.example umumiy ro‘yxatida",
    saProjects = "Yangiliklar va sharhlar bilan hamjamiyat sahifasi",
    saTgBot = "Serverlar haqida xabarlar va guruhlarga kartochkalar",
    saKb = "Ko‘p so‘raladigan savollarga javoblar va yo‘riqnomalar",
    profileFooter = "Ism, pochta, parol va xavfsizlik",
    orderSub = "Kirish amalga oshirilgan telefonlar",
    orderEmpty = "Hozircha amallar yo‘q",
    orderEmptySub = "Bu yerda to‘ldirish va yechimlar paydo bo‘ladi.",
    fillEmpty = "Hozircha hisoblar yo‘q",
    fillEmptySub = "Hozircha xaridlar yo‘q",
    fillEmptySub2 = "Do‘kondan sotib olingan o‘yin kalitlari shu yerda paydo bo‘ladi.",
    sitesEmpty = "Hozircha saytlar yo‘q",
    sitesEmptySub = "Domeningiz uchun xosting buyurtma qiling — sayt, pochta va bazalar bitta panelda.",
    monitoringEmpty = "Monitoringda serverlar yo‘q",
    monitoringEmptySub = "Serveringizni qo‘shing — uni o‘yinchilar ko‘radi, siz esa reklama qila olasiz.",
    projectsEmpty = "Hozircha loyihalar yo‘q",
    projectsEmptySub = "Hamjamiyatingiz sahifasini yarating: serverlar, yangiliklar, sharhlar.",
    newsEmpty = "Hozircha yangiliklar yo‘q",
    newsEmptySub = "O‘yinchilarga yangilanishlar va voqealar haqida aytib bering.",
    reviewsEmpty = "Hozircha sharhlar yo‘q",
    reviewsEmptySub = "O‘yinchilar loyihani baholaganda sharhlar shu yerda paydo bo‘ladi.",
    tgEmpty = "Chatlarda serverlar yo‘q",
    tgEmptySub = "Server qo‘shing — bot tushishlar haqida xabar beradi va kartochkalar yuboradi.",
    noResults = "Hech narsa topilmadi",
    noResultsSub = "Boshqa so‘zlarni sinab ko‘ring yoki ruknlarga qarang.",
    moreFiles = "Server fayllari, savat, versiyalar",
    moreSettings = "O‘yin sozlamalari va server.cfg",
    shopEmpty = "Hozircha mahsulotlar yo‘q",
    statSites = { "saytlar: $it" },
    statServers = { "serverlar: $it" },
    statProjects = { "loyihalar: $it" },
)

/**
 * Defaults to LOOK_RU, so any composable read outside a provider gets Russian. It is static
 * because the language rarely changes. A new value makes the whole subtree below the provider
 * recompose, not just the readers, which is cheaper when changes are that rare.
 */
val LocalLook = staticCompositionLocalOf { LOOK_RU }

/**
 * Matching is exact and case-sensitive. Only "uz" selects Uzbek. "UZ", "uz-UZ", an empty string
 * and every other code fall back to Russian, so the caller must pass the bare lowercase language
 * code to get Uzbek.
 */
fun lookFor(lang: String): Look = when (lang) {
    "uz" -> LOOK_UZ
    else -> LOOK_RU
}
