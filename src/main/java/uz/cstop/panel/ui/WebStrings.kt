/*
 * Defines two full sets of hosting-screen texts as WebS values, one Russian and one Uzbek, and a
 * way to pick and share the active set in Compose. Named arguments bind each text to its field by
 * name, so the order of entries inside a table does not matter. Fixed labels are plain strings.
 * Amounts, dates, counts and codes are passed in when the text is shown, and lambdas turn them
 * into sentences. A caller can pass the result of webFor(lang) through LocalWeb, and reading
 * LocalWeb.current anywhere below that provider returns the chosen table.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian texts for the hosting screens. The "when" mappers take raw codes and differ on unknown
 * input. status shows the code itself. reason falls back to a generic suspended sentence.
 * creditWhy returns an empty string, so callers should not render that text blindly. Any new
 * status, reason or lock code must be added here and in the Uzbek table with the same key
 * spelling.
 */
val WEB_RU = WebS(
    title = "Веб-хостинг",
    order = "Заказать сайт",
    domain = "Домен",
    domainHint = "Только свой домен, например mysite.uz — поддомены не выдаются",
    domainBad = "Введите домен целиком, например mysite.uz",
    disk = "Диск",
    gb = { "$it ГБ" },
    domains = "Домены",
    dbs = "Базы данных",
    mails = "Почтовые ящики",
    mailQuota = { "по $it МБ на ящик" },
    period = "Срок",
    months = { "$it мес." },
    discount = { "скидка $it%" },
    perMonth = "В месяц",
    total = "Итого",
    pay = { "Оплатить · $it" },
    payQ = { d, t, m -> "Заказать сайт $d на $m за $t? Сумма спишется с баланса." },
    notReady = "Заказ сайтов сейчас недоступен.",
    created = "Сайт создаётся",
    createdText = "Это займёт около минуты. Направьте домен на наши серверы имён у регистратора — без этого сайт не откроется:",
    ns = "Серверы имён (NS)",
    copied = "Скопировано",
    noFunds = "На балансе не хватает денег.",
    noSites = "Сайтов пока нет.",
    nsHint = "Укажите у регистратора домена:",
    status = {
        when (it) {
            "active" -> "работает"
            "pending" -> "создаётся"
            "suspended" -> "приостановлен"
            "error" -> "ошибка"
            "deleting" -> "удаляется"
            else -> it
        }
    },
    reason = {
        when (it) {
            "expired" -> "Срок оплаты закончился — продлите сайт."
            "overuse" -> "Переполнен диск или трафик — освободите место в Plesk или увеличьте объём."
            "admin" -> "Сайт выключен администрацией."
            else -> "Сайт приостановлен."
        }
    },
    errorHelp = "Сайт не создался. Свяжитесь с поддержкой.",
    until = { "до $it" },
    daysLeft = { "осталось ${it} дн." },
    noTerm = "без срока",
    freeSite = "бесплатный",
    lockedText = "Сайт заблокирован администрацией — изменения недоступны.",
    renew = { "Продлить на месяц · $it" },
    renewQ = { d, p -> "Продлить $d на 1 месяц за $p? Сумма спишется с баланса." },
    credit = { "Отложить оплату на $it дн." },
    creditQ = { "Взять отсрочку до $it? Брать её можно раз за период." },
    creditWhy = {
        when (it) {
            "young" -> "Отсрочка доступна со второго месяца."
            "used" -> "Отсрочку уже брали в этом периоде."
            "later" -> "Отсрочку можно взять, когда закончится оплаченный срок."
            else -> ""
        }
    },
    creditActive = { "Отсрочка до $it" },
    onCredit = { "на отсрочке до $it" },
    usage = "Занято",
    traffic = "Трафик за месяц",
    synced = { "по данным Plesk на $it" },
    sync = "Обновить",
    unlimited = "без ограничений",
    resources = "Ресурсы",
    resize = "Изменить",
    resizeCharge = { p -> "Изменить · доплата $p" },
    resizeDown = "Уменьшение: деньги не возвращаются, новая цена — со следующего продления.",
    resizeSame = "Ничего не изменилось",
    resizeQ = { c -> "Изменить ресурсы? Сейчас спишется $c за остаток срока." },
    resizeNew = { "новая цена $it в месяц" },
    used = { "занято $it" },
    access = "Доступы",
    ftp = "FTP",
    panel = "Панель Plesk",
    host = "Сервер",
    login = "Логин",
    password = "Пароль",
    openPanel = "Открыть Plesk",
    panelFail = "Не получилось открыть панель — войдите по логину и паролю.",
    newFtp = "Новый пароль FTP",
    newPanel = "Новый пароль панели",
    newPassQ = "Сделать новый пароль? Старый перестанет работать.",
    panelShared = "Учётка Plesk общая на все ваши сайты.",
    events = "Журнал",
    byAdmin = "администратор",
    delete = "Удалить сайт",
    deleteWarn = { d -> "Сайт $d удалится сразу и безвозвратно: файлы, базы, почта — всё. Отменить нельзя, остаток оплаты не возвращается." },
    deleteType = "Введите адрес сайта для подтверждения",
    deleting = "Удаляем — закончим автоматически.",
    creating = "Создаём сайт в панели…",
    openSite = "Открыть сайт",
)

/**
 * Uzbek texts must supply every field of WebS with the same argument order as the Russian table.
 * The lambdas only move the placeholders to fit Uzbek word order. For example, payQ
 * prints the first argument, then the third, then the second. The "when" keys must match the
 * Russian ones exactly, or unknown codes reach the fallbacks. The apostrophe-like letters are
 * typographic characters, so plain quotes must not replace them when editing.
 */
val WEB_UZ = WebS(
    title = "Veb-xosting",
    order = "Sayt buyurtma qilish",
    domain = "Domen",
    domainHint = "Faqat o‘z domeningiz, masalan mysite.uz — subdomenlar berilmaydi",
    domainBad = "Domenni to‘liq kiriting, masalan mysite.uz",
    disk = "Disk",
    gb = { "$it GB" },
    domains = "Domenlar",
    dbs = "Ma’lumotlar bazalari",
    mails = "Pochta qutilari",
    mailQuota = { "har biri $it MB" },
    period = "Muddat",
    months = { "$it oy" },
    discount = { "chegirma $it%" },
    perMonth = "Oyiga",
    total = "Jami",
    pay = { "To‘lash · $it" },
    payQ = { d, t, m -> "$d sayti $m ga $t evaziga buyurtma qilinsinmi? Summa balansdan yechiladi." },
    notReady = "Hozir sayt buyurtma qilib bo‘lmaydi.",
    created = "Sayt yaratilmoqda",
    createdText = "Bu taxminan bir daqiqa oladi. Registratorda domenni bizning nom serverlarimizga yo‘naltiring — busiz sayt ochilmaydi:",
    ns = "Nom serverlari (NS)",
    copied = "Nusxalandi",
    noFunds = "Balansda mablag‘ yetarli emas.",
    noSites = "Hozircha saytlar yo‘q.",
    nsHint = "Domen registratorida ko‘rsating:",
    status = {
        when (it) {
            "active" -> "ishlayapti"
            "pending" -> "yaratilmoqda"
            "suspended" -> "to‘xtatilgan"
            "error" -> "xato"
            "deleting" -> "o‘chirilmoqda"
            else -> it
        }
    },
    reason = {
        when (it) {
            "expired" -> "To‘lov muddati tugadi — saytni uzaytiring."
            "overuse" -> "Disk yoki trafik to‘lib ketdi — Plesk’da joy bo‘shating yoki hajmni oshiring."
            "admin" -> "Sayt administratsiya tomonidan o‘chirilgan."
            else -> "Sayt to‘xtatilgan."
        }
    },
    errorHelp = "Sayt yaratilmadi. Qo‘llab-quvvatlash xizmatiga murojaat qiling.",
    until = { "$it gacha" },
    daysLeft = { "$it kun qoldi" },
    noTerm = "muddatsiz",
    freeSite = "bepul",
    lockedText = "Sayt administratsiya tomonidan bloklangan — o‘zgartirib bo‘lmaydi.",
    renew = { "Bir oyga uzaytirish · $it" },
    renewQ = { d, p -> "$d 1 oyga $p evaziga uzaytirilsinmi? Summa balansdan yechiladi." },
    credit = { "To‘lovni $it kunga kechiktirish" },
    creditQ = { "$it gacha kechiktirish olinsinmi? Uni har davrda bir marta olish mumkin." },
    creditWhy = {
        when (it) {
            "young" -> "Kechiktirish ikkinchi oydan boshlab mavjud."
            "used" -> "Bu davrda kechiktirish allaqachon olingan."
            "later" -> "Kechiktirishni to‘langan muddat tugagach olish mumkin."
            else -> ""
        }
    },
    creditActive = { "Kechiktirish $it gacha" },
    onCredit = { "$it gacha kechiktirishda" },
    usage = "Band",
    traffic = "Oylik trafik",
    synced = { "Plesk ma’lumotlari bo‘yicha, $it" },
    sync = "Yangilash",
    unlimited = "cheklovsiz",
    resources = "Resurslar",
    resize = "O‘zgartirish",
    resizeCharge = { p -> "O‘zgartirish · qo‘shimcha $p" },
    resizeDown = "Kamaytirish: pul qaytarilmaydi, yangi narx keyingi uzaytirishdan.",
    resizeSame = "Hech narsa o‘zgarmadi",
    resizeQ = { c -> "Resurslar o‘zgartirilsinmi? Qolgan muddat uchun hozir $c yechiladi." },
    resizeNew = { "yangi narx oyiga $it" },
    used = { "band: $it" },
    access = "Kirish ma’lumotlari",
    ftp = "FTP",
    panel = "Plesk paneli",
    host = "Server",
    login = "Login",
    password = "Parol",
    openPanel = "Plesk’ni ochish",
    panelFail = "Panelni ochib bo‘lmadi — login va parol bilan kiring.",
    newFtp = "Yangi FTP paroli",
    newPanel = "Yangi panel paroli",
    newPassQ = "Yangi parol yaratilsinmi? Eskisi ishlamay qoladi.",
    panelShared = "Plesk hisobi barcha saytlaringiz uchun umumiy.",
    events = "Jurnal",
    byAdmin = "administrator",
    delete = "Saytni o‘chirish",
    deleteWarn = { it -> "$it sayti darhol va butunlay o‘chiriladi: fayllar, bazalar, pochta — hammasi. Bekor qilib bo‘lmaydi, to‘lov qoldig‘i qaytarilmaydi." },
    deleteType = "Tasdiqlash uchun sayt manzilini kiriting",
    deleting = "O‘chiryapmiz — avtomatik tugatamiz.",
    creating = "Panelda sayt yaratilmoqda…",
    openSite = "Saytni ochish",
)

/**
 * Holds the active table for the Compose tree. The default lambda runs only when no provider sits
 * above the reader, so content outside any provider gets the Russian texts and never fails for
 * lack of a value. Because this is a static composition local, reads are not tracked one by one.
 * Providing a different table recomposes everything inside the provider, not just the composables
 * that read it. That is acceptable only as long as the provided table seldom changes, for example
 * only on a language switch.
 */
val LocalWeb: ProvidableCompositionLocal<WebS> = staticCompositionLocalOf { WEB_RU }

/**
 * Compares the whole string, case-sensitively, against "uz" and falls back to Russian for
 * everything else. So "uz" gives WEB_UZ, while "UZ", "uz-Latn", "en" and an empty string all give
 * WEB_RU. Supporting region suffixes or other casing would need normalising lang before this
 * comparison. The function returns the existing top-level instances rather than building new ones,
 * so calling it on every recomposition creates no new tables.
 */
fun webFor(lang: String): WebS = if (lang == "uz") WEB_UZ else WEB_RU
