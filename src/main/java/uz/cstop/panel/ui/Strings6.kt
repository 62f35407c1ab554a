package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian texts for the hosting screens. The "when" mappers take raw codes and differ on unknown
 * input. statusLabel shows the code itself. depReason falls back to a generic suspended sentence.
 * postponeLocked returns an empty string, so callers should not render that text blindly. Any new
 * status, reason or lock code must be added here and in the Uzbek table with the same key
 * spelling.
 */
val WEB_RU = WebS(
    title = "Веб-хостинг",
    newSite = "Заказать сайт",
    chooseTld = "Домен",
    subdomainsRejected = "Только свой домен, например mysite.uz — поддомены не выдаются",
    domainLabel = "Введите домен целиком, например mysite.uz",
    diskTitle = "Диск",
    disk = { "$it ГБ" },
    maxDomains = "Домены",
    maxDatabases = "Базы данных",
    maxMailboxes = "Почтовые ящики",
    mailboxQuotaEach = { "по $it МБ на ящик" },
    termLabel = "Срок",
    termMonths = { "$it мес." },
    discountBadge = { "скидка $it%" },
    perMonth = "В месяц",
    total = "Итого",
    payPer = { "Оплатить · $it" },
    confirmCreate = { d, t, m -> "Заказать сайт $d на $m за $t? Сумма спишется с баланса." },
    unavailable = "Заказ сайтов сейчас недоступен.",
    creatingTitle = "Сайт создаётся",
    creatingBody = "Это займёт около минуты. Направьте домен на наши серверы имён у регистратора — без этого сайт не откроется:",
    nsHeading = "Серверы имён (NS)",
    nsCopied = "Скопировано",
    notEnough = "На балансе не хватает денег.",
    empty = "Сайтов пока нет.",
    bindTitle = "Укажите у регистратора домена:",
    statusLabel = {
        when (it) {
            "active" -> "работает"
            "pending" -> "создаётся"
            "suspended" -> "приостановлен"
            "error" -> "ошибка"
            "deleting" -> "удаляется"
            else -> it
        }
    },
    depReason = {
        when (it) {
            "expired" -> "Срок оплаты закончился — продлите сайт."
            "overuse" -> "Переполнен диск или трафик — освободите место в Plesk или увеличьте объём."
            "admin" -> "Сайт выключен администрацией."
            else -> "Сайт приостановлен."
        }
    },
    orderFailed = "Сайт не создался. Свяжитесь с поддержкой.",
    paidUntil = { "до $it" },
    daysLeft = { "осталось ${it} дн." },
    noExpiry = "без срока",
    freeLabel = "бесплатный",
    adminBlocked = "Сайт заблокирован администрацией — изменения недоступны.",
    renewTitle = { "Продлить на месяц · $it" },
    renewConfirm = { d, p -> "Продлить $d на 1 месяц за $p? Сумма спишется с баланса." },
    postponeTitle = { "Отложить оплату на $it дн." },
    postponeHint = { "Взять отсрочку до $it? Брать её можно раз за период." },
    postponeLocked = {
        when (it) {
            "young" -> "Отсрочка доступна со второго месяца."
            "used" -> "Отсрочку уже брали в этом периоде."
            "later" -> "Отсрочку можно взять, когда закончится оплаченный срок."
            else -> ""
        }
    },
    postponedTo = { "Отсрочка до $it" },
    postponedActive = { "на отсрочке до $it" },
    diskLabel = "Занято",
    trafficLabel = "Трафик за месяц",
    trafficNote = { "по данным Plesk на $it" },
    refreshLabel = "Обновить",
    unlimited = "без ограничений",
    resourcesTitle = "Ресурсы",
    modifyTitle = "Изменить",
    modifyConfirm = { p -> "Изменить · доплата $p" },
    downgradeNote = "Уменьшение: деньги не возвращаются, новая цена — со следующего продления.",
    modifyNothing = "Ничего не изменилось",
    modifyConfirm2 = { c -> "Изменить ресурсы? Сейчас спишется $c за остаток срока." },
    newPriceLabel = { "новая цена $it в месяц" },
    plBusy = { "занято $it" },
    accessTitle = "Доступы",
    ftpLabel = "FTP",
    pleskLabel = "Панель Plesk",
    ftpHost = "Сервер",
    ftpLogin = "Логин",
    ftpPassword = "Пароль",
    pleskUrl = "Открыть Plesk",
    pleskOpenNote = "Не получилось открыть панель — войдите по логину и паролю.",
    resetFtpLabel = "Новый пароль FTP",
    resetPleskLabel = "Новый пароль панели",
    resetFtpConfirm = "Сделать новый пароль? Старый перестанет работать.",
    pleskSharedNote = "Учётка Plesk общая на все ваши сайты.",
    logLabel = "Журнал",
    logUserAdmin = "администратор",
    deleteTitle = "Удалить сайт",
    deleteConfirm = { d -> "Сайт $d удалится сразу и безвозвратно: файлы, базы, почта — всё. Отменить нельзя, остаток оплаты не возвращается." },
    typeToConfirm = "Введите адрес сайта для подтверждения",
    deleteInProgress = "Удаляем — закончим автоматически.",
    provisioning = "Создаём сайт в панели…",
    openSite = "Открыть сайт",
)

/**
 * Uzbek texts must supply every field of WebS with the same argument order as the Russian table.
 * The lambdas only move the placeholders to fit Uzbek word order. For example, confirmCreate
 * prints the first argument, then the third, then the second. The "when" keys must match the
 * Russian ones exactly, or unknown codes reach the fallbacks. The apostrophe-like letters are
 * typographic characters, so plain quotes must not replace them when editing.
 */
val WEB_UZ = WebS(
    title = "Veb-xosting",
    newSite = "Sayt buyurtma qilish",
    chooseTld = "Domen",
    subdomainsRejected = "Faqat o‘z domeningiz, masalan mysite.uz — subdomenlar berilmaydi",
    domainLabel = "Domenni to‘liq kiriting, masalan mysite.uz",
    diskTitle = "Disk",
    disk = { "$it GB" },
    maxDomains = "Domenlar",
    maxDatabases = "Ma’lumotlar bazalari",
    maxMailboxes = "Pochta qutilari",
    mailboxQuotaEach = { "har biri $it MB" },
    termLabel = "Muddat",
    termMonths = { "$it oy" },
    discountBadge = { "chegirma $it%" },
    perMonth = "Oyiga",
    total = "Jami",
    payPer = { "To‘lash · $it" },
    confirmCreate = { d, t, m -> "$d sayti $m ga $t evaziga buyurtma qilinsinmi? Summa balansdan yechiladi." },
    unavailable = "Hozir sayt buyurtma qilib bo‘lmaydi.",
    creatingTitle = "Sayt yaratilmoqda",
    creatingBody = "Bu taxminan bir daqiqa oladi. Registratorda domenni bizning nom serverlarimizga yo‘naltiring — busiz sayt ochilmaydi:",
    nsHeading = "Nom serverlari (NS)",
    nsCopied = "Nusxalandi",
    notEnough = "Balansda mablag‘ yetarli emas.",
    empty = "Hozircha saytlar yo‘q.",
    bindTitle = "Domen registratorida ko‘rsating:",
    statusLabel = {
        when (it) {
            "active" -> "ishlayapti"
            "pending" -> "yaratilmoqda"
            "suspended" -> "to‘xtatilgan"
            "error" -> "xato"
            "deleting" -> "o‘chirilmoqda"
            else -> it
        }
    },
    depReason = {
        when (it) {
            "expired" -> "To‘lov muddati tugadi — saytni uzaytiring."
            "overuse" -> "Disk yoki trafik to‘lib ketdi — Plesk’da joy bo‘shating yoki hajmni oshiring."
            "admin" -> "Sayt administratsiya tomonidan o‘chirilgan."
            else -> "Sayt to‘xtatilgan."
        }
    },
    orderFailed = "Sayt yaratilmadi. Qo‘llab-quvvatlash xizmatiga murojaat qiling.",
    paidUntil = { "$it gacha" },
    daysLeft = { "$it kun qoldi" },
    noExpiry = "muddatsiz",
    freeLabel = "bepul",
    adminBlocked = "Sayt administratsiya tomonidan bloklangan — o‘zgartirib bo‘lmaydi.",
    renewTitle = { "Bir oyga uzaytirish · $it" },
    renewConfirm = { d, p -> "$d 1 oyga $p evaziga uzaytirilsinmi? Summa balansdan yechiladi." },
    postponeTitle = { "To‘lovni $it kunga kechiktirish" },
    postponeHint = { "$it gacha kechiktirish olinsinmi? Uni har davrda bir marta olish mumkin." },
    postponeLocked = {
        when (it) {
            "young" -> "Kechiktirish ikkinchi oydan boshlab mavjud."
            "used" -> "Bu davrda kechiktirish allaqachon olingan."
            "later" -> "Kechiktirishni to‘langan muddat tugagach olish mumkin."
            else -> ""
        }
    },
    postponedTo = { "Kechiktirish $it gacha" },
    postponedActive = { "$it gacha kechiktirishda" },
    diskLabel = "Band",
    trafficLabel = "Oylik trafik",
    trafficNote = { "Plesk ma’lumotlari bo‘yicha, $it" },
    refreshLabel = "Yangilash",
    unlimited = "cheklovsiz",
    resourcesTitle = "Resurslar",
    modifyTitle = "O‘zgartirish",
    modifyConfirm = { p -> "O‘zgartirish · qo‘shimcha $p" },
    downgradeNote = "Kamaytirish: pul qaytarilmaydi, yangi narx keyingi uzaytirishdan.",
    modifyNothing = "Hech narsa o‘zgarmadi",
    modifyConfirm2 = { c -> "Resurslar o‘zgartirilsinmi? Qolgan muddat uchun hozir $c yechiladi." },
    newPriceLabel = { "yangi narx oyiga $it" },
    plBusy = { "band: $it" },
    accessTitle = "Kirish ma’lumotlari",
    ftpLabel = "FTP",
    pleskLabel = "Plesk paneli",
    ftpHost = "Server",
    ftpLogin = "Login",
    ftpPassword = "Parol",
    pleskUrl = "Plesk’ni ochish",
    pleskOpenNote = "Panelni ochib bo‘lmadi — login va parol bilan kiring.",
    resetFtpLabel = "Yangi FTP paroli",
    resetPleskLabel = "Yangi panel paroli",
    resetFtpConfirm = "Yangi parol yaratilsinmi? Eskisi ishlamay qoladi.",
    pleskSharedNote = "Plesk hisobi barcha saytlaringiz uchun umumiy.",
    logLabel = "Jurnal",
    logUserAdmin = "administrator",
    deleteTitle = "Saytni o‘chirish",
    deleteConfirm = { it -> "$it sayti darhol va butunlay o‘chiriladi: fayllar, bazalar, pochta — hammasi. Bekor qilib bo‘lmaydi, to‘lov qoldig‘i qaytarilmaydi." },
    typeToConfirm = "Tasdiqlash uchun sayt manzilini kiriting",
    deleteInProgress = "O‘chiryapmiz — avtomatik tugatamiz.",
    provisioning = "Panelda sayt yaratilmoqda…",
    openSite = "Saytni ochish",
)

/**
 * Russian is the default whenever no provider sits above a composable, so previews and unwrapped
 * screens show Russian text. Because this is a static local, providing a different table
 * recomposes the whole subtree under the provider instead of tracking individual reads. That is
 * acceptable only while the language changes rarely.
 */
val LocalWeb: ProvidableCompositionLocal<WebS> = staticCompositionLocalOf { WEB_RU }

/**
 * Only the exact lowercase code "uz" selects Uzbek. Any other value, including "UZ", "en" or an
 * empty string, falls back to the Russian table, so a new language needs its own branch here as
 * well as its own table.
 */
fun webFor(lang: String): WebS = if (lang == "uz") WEB_UZ else WEB_RU
