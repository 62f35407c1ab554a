/*
 * Holds the money, shop, profile and security texts in two languages, Russian and Uzbek. Each set
 * is one Mon value built from positional arguments: plain strings, plus lambdas that format
 * amounts and counts or turn status, provider, source and kind codes into labels. monFor picks a
 * set by language code, and LocalMon gives a set to Compose UI, with Russian as the default. The
 * arguments have no names, so both sets must list values in the same order. A string added to only
 * one set shifts every later value into the wrong slot.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Строки финансов и покупки: пополнение, счета и движение средств, магазин ключей,
// профиль, безопасность, toast покупки ключа.
val MON_RU = Mon(
    "Баланс", "Пополнить", "Сумма",
    { mn, mx -> "от $mn до $mx" },
    "Пополнение сейчас недоступно.",
    "Оплата откроется защищённой страницей платёжной системы — данные карты приложение не видит. После оплаты закройте страницу: баланс обновится сам.",
    { "Пополнить на $it" },
    "Счета и движение средств", { "Счетов: $it" },
    { "Операций: $it" }, "Открыть на сайте",
    "Магазин ключей", "Ключи игр с оплатой с баланса",
    "в наличии", "нет в наличии", { "Купить · $it" },
    { t, p, b ->
        "Купить «$t» за $p? Сумма спишется с баланса (сейчас $b)."
    },
    "Ключ куплен — он в «Моих покупках».", "Мои покупки",
    "На балансе не хватает денег. Пополните баланс и повторите.",
    // личные данные
    "Имя и почта", "Имя", "Почта", "Сохранено",
    // безопасность
    "Сменить пароль", "Текущий пароль", "Новый пароль",
    "Новый пароль ещё раз", "Не короче 8 знаков. Этот телефон останется вошедшим, остальные устройства выйдут.",
    "Пароли не совпадают", "Пароль изменён. Остальные устройства вышли.",
    "Если аккаунт создан через Telegram и пароля ещё не было — текущий оставьте пустым.",
    "Счета", "Движение средств", "Показать ещё", "Пока пусто.",
    { when (it) { "paid" -> "оплачен"; "refunded" -> "платёж возвращён"; else -> "ждёт оплаты" } },
    { when (it) {
        "cs-top-pay", "paycstop" -> "Пополнение картой"; "balance" -> "С баланса"; else -> it
    } },
    { when (it) {
        "refund" -> "Возврат платежа"; "gateway" -> "Пополнение картой"; "shop" -> "Магазин"
        "admin" -> "Администратор"; "hosting" -> "Хостинг"; "service" -> "Услуги"; else -> ""
    } },
    { when (it) {
        "super_vip" -> "SUPER VIP"; "vip" -> "VIP"; "top5" -> "TOP-5"; "boost" -> "BOOST"
        "topup" -> "Пополнение"; else -> it
    } },
    { "Счёт №$it" }, "Создан", "Оплачен",
    "Позиции", { "сервер мониторинга #$it" }, { "$it дн." },
    "включено", "ещё не включено",
    { a, b -> "было $a → стало $b" },
    // toast покупки ключа
    "Покупка готова", "Ключ",
    "Скопировать", "Ключ скопирован", "Показать",
    "Активируется в Steam: «Добавить игру» → «Активировать в Steam». Ключ всегда есть в «Моих покупках».",
    "Покупка прошла, ключ появится в «Моих покупках» через несколько секунд.",
)

/**
 * Matches MON_RU argument for argument, including the order of the code-to-label lambdas. Unknown
 * codes fall back the same way in both sets: an unknown status shows the "awaiting payment" label,
 * and an unknown provider or kind shows the raw code. An unknown source gives an empty string. For
 * example, "paycstop" and "cs-top-pay" both become the card top-up label, while "stripe" would be
 * shown as "stripe".
 */
val MON_UZ = Mon(
    "Balans", "To‘ldirish", "Summa",
    { mn, mx -> "$mn dan $mx gacha" },
    "Hozir to‘ldirib bo‘lmaydi.",
    "To‘lov tizimining himoyalangan sahifasi ochiladi — ilova karta ma’lumotlarini ko‘rmaydi. To‘lovdan keyin sahifani yoping: balans o‘zi yangilanadi.",
    { "$it ga to‘ldirish" },
    "Hisoblar va mablag‘ harakati", { "Hisoblar: $it" },
    { "Amallar: $it" }, "Saytda ochish",
    "Kalitlar do‘koni", "O‘yin kalitlari, balansdan to‘lov",
    "mavjud", "mavjud emas", { "Sotib olish · $it" },
    { t, p, b ->
        "«$t» $p ga sotib olinsinmi? Summa balansdan yechiladi (hozir $b)."
    },
    "Kalit sotib olindi — u «Xaridlarim»da.", "Xaridlarim",
    "Balansda mablag‘ yetarli emas. Balansni to‘ldirib, qayta urinib ko‘ring.",
    // shaxsiy ma’lumotlar
    "Ism va pochta", "Ism", "Pochta", "Saqlandi",
    // xavfsizlik
    "Parolni almashtirish", "Joriy parol", "Yangi parol",
    "Yangi parol yana bir bor", "Kamida 8 belgi. Bu telefon kirgan holda qoladi, boshqa qurilmalar chiqadi.",
    "Parollar mos emas", "Parol almashtirildi. Boshqa qurilmalar chiqdi.",
    "Akkaunt Telegram orqali yaratilgan va parol hali bo‘lmagan bo‘lsa — joriysini bo‘sh qoldiring.",
    "Hisoblar", "Mablag‘ harakati", "Yana ko‘rsatish", "Hozircha bo‘sh.",
    { when (it) { "paid" -> "to‘langan"; "refunded" -> "to‘lov qaytarilgan"; else -> "to‘lov kutilmoqda" } },
    { when (it) {
        "cs-top-pay", "paycstop" -> "Karta orqali to‘ldirish"; "balance" -> "Balansdan"; else -> it
    } },
    { when (it) {
        "refund" -> "To‘lov qaytarildi"; "gateway" -> "Karta orqali to‘ldirish"; "shop" -> "Do‘kon"
        "admin" -> "Administrator"; "hosting" -> "Xosting"; "service" -> "Xizmatlar"; else -> ""
    } },
    { when (it) {
        "super_vip" -> "SUPER VIP"; "vip" -> "VIP"; "top5" -> "TOP-5"; "boost" -> "BOOST"
        "topup" -> "To‘ldirish"; else -> it
    } },
    { "Hisob №$it" }, "Yaratilgan", "To‘langan",
    "Pozitsiyalar", { "monitoring serveri #$it" }, { "$it kun" },
    "yoqilgan", "hali yoqilmagan",
    { a, b -> "edi $a → bo‘ldi $b" },
    "Xarid tayyor", "Kalit",
    "Nusxalash", "Kalit nusxalandi", "Ko‘rsatish",
    "Steam’da faollashtiriladi: «O‘yin qo‘shish» → «Steam’da faollashtirish». Kalit doim «Xaridlarim»da.",
    "Xarid amalga oshdi, kalit bir necha soniyada «Xaridlarim»da paydo bo‘ladi.",
)

/**
 * The default MON_RU applies wherever no provider sets a value, so unprovided screens show
 * Russian. A static local does not track which composables read it. Providing a different set
 * recomposes everything under the provider, which fits values that change only when the language
 * switches.
 */
val LocalMon: ProvidableCompositionLocal<Mon> = staticCompositionLocalOf { MON_RU }

/**
 * Only the exact string "uz" selects Uzbek. "UZ", "uz-UZ", an empty string and any other code all
 * fall back to Russian, so callers must pass the lowercase two-letter code.
 */
fun monFor(lang: String): Mon = if (lang == "uz") MON_UZ else MON_RU
