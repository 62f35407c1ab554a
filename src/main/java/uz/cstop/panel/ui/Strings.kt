package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** All UI text in one language. */
data class Strings(
    // ── Login ──────────────────────────────────────────────────────────
    val loginTitle: String,
    val loginSubtitle: String,
    val loginField: String,
    val passwordField: String,
    val signIn: String,
    val sessionEnded: String,
    val fillBoth: String,
    val language: String,

    // ── Dashboard ──────────────────────────────────────────────────────
    val hello: String,
    val balance: String,
    val topUp: String,
    val sections: String,
    val myServers: String,
    val webHosting: String,
    val monitoring: String,
    val telegramBot: String,
    val onSite: String,
    val devices: String,
    val settings: String,
    val logout: String,

    // ── Server list / cards ────────────────────────────────────────────
    val noServices: String,
    val noServers: String,
    val players: String,
    val map: String,
    val paidUntil: String,
    val daysLeft: (Int) -> String,
    val noBillingTerm: String,
    val renewNeeded: String,
    val lockedByAdmin: String,

    // ── Server details ─────────────────────────────────────────────────
    val owner: String,
    val coowner: String,
    val address: String,
    val copied: String,
    val start: String,
    val stop: String,
    val restart: String,
    val console: String,
    val confirmStop: String,
    val confirmRestart: String,
    val confirmStart: String,
    val running: String,
    val taskDone: String,
    val taskFailed: String,
    val hangText: String,
    val cpu: String,
    val ram: String,
    val disk: String,
    val fps: String,
    val node: String,
    val plan: String,
    val build: String,
    val overQuota: String,
    val playersOnline: String,
    val renewOnSite: String,

    // ── Console ────────────────────────────────────────────────────────
    val conConnecting: String,
    val conOnline: String,
    val conOffline: String,
    val conWaiting: String,
    val conFailed: String,
    val conInput: String,
    val conSend: String,
    val conReadOnly: String,
    val conLatinOnly: String,
    val conDeniedFast: String,
    val conDenied: String,
    val conPassRejected: String,
    val conQuick: String,
    val conTooMany: String,

    // ── Profile / devices ──────────────────────────────────────────────
    val thisDevice: String,
    val lastUsed: String,
    val signOutOthers: String,
    val signOutOthersConfirm: String,
    val signedOutOthers: (Int) -> String,
    val removeDevice: String,
    val removeDeviceConfirm: String,
    val notifications: String,
    val notificationsHint: String,
    val pushTest: String,
    val pushTestSent: String,
    val pushNoFirebase: String,
    val pushNotConfigured: String,
    val pushDenied: String,
    val navHome: String,
    val navServers: String,
    val navBalance: String,
    val navProfile: String,
    val newServer: String,
    val profile: String,
    val account: String,
    val addressCopy: String,
    val online: String,
    val langOnSite: String,

    // ── PIN ────────────────────────────────────────────────────────────
    val pinCreate: String,
    val pinCreateHint: String,
    val pinRepeat: String,
    val pinMismatch: String,
    val pinEnter: String,
    val pinCurrent: String,
    val pinWrong: (Int) -> String,
    val pinForgot: String,
    val pinForgotConfirm: String,
    val pinSignedOut: String,
    val pinChanged: String,
    val bioAsk: String,
    val bioAskHint: String,
    val bioTitle: String,
    val bioSubtitle: String,
    val usePin: String,
    val security: String,
    val changePin: String,
    val bioToggle: String,
    val bioToggleHint: String,
    val no: String,
    val profileOnSite: String,

    // ── Auth ───────────────────────────────────────────────────────────
    val tabLogin: String,
    val tabRegister: String,
    val forgotPassword: String,
    val noAccount: String,
    val haveAccount: String,
    val registerTitle: String,
    val registerText: String,
    val registerOnSite: String,

    // ── Crash / generic ────────────────────────────────────────────────
    val crashTitle: String,
    val crashHint: String,
    val crashCopy: String,
    val retry: String,

    // ── Dialog buttons ─────────────────────────────────────────────────
    val cancel: String,
    val yes: String,
    val ok: String,
    val back: String,

    // ── Network / errors ───────────────────────────────────────────────
    val networkError: String,
    val genericError: String,
    val updated: (String) -> String,

    // ── Server tabs ────────────────────────────────────────────────────
    val tabOverview: String,
    val tabConsole: String,
    val tabFirewall: String,
    val tabEvents: String,
    val section: (String) -> String,
    val lblTopKills: String,

    // ── Bottom tabs ────────────────────────────────────────────────────
    val tabHome: String,
    val tabServers: String,
    val tabOrder: String,
    val tabBalance: String,
    val tabProfile: String,
)

/** «1 день / 2 дня / 5 дней»: форма слова по числу. */
private fun plural(n: Int, one: String, few: String, many: String): String {
    // Russian picks the word form from the last two digits: 11 through 14 always take the "many"
    // form, so the teens are checked before the last digit alone is looked at.
    val mod100 = n % 100
    val word = when {
        // Examples: 11, 12 and 114 give "дней", even though their last digit alone would choose
        // "день" or "дня".
        mod100 in 11..14 -> many
        // Example: 1, 21 and 101 give "день", but 111 already took the "many" branch above.
        n % 10 == 1 -> one
        // Example: 2, 23 and 104 give "дня". Everything else, including 0, 5 through 9 and 20,
        // falls through to "many".
        n % 10 in 2..4 -> few
        else -> many
    }
    // The number is printed ahead of the word, so callers pass only the count. A negative n also
    // works: the remainders are negative and fail every range test, so it gets the "many" form.
    return "$n $word"
}

/**
 * The strings are passed by position, so each value must stay in the same order as the Strings
 * parameters, and UZ must follow the same order line for line. Moving or dropping one entry shifts
 * every later text onto the wrong field, and the compiler only notices if the types stop matching.
 * Entries that are lambdas take a number and build a phrase with it.
 */
val RU = Strings(
    // --- вход ---
    "Вход в кабинет",
    "Серверы, сайты и баланс — в телефоне",
    "Логин или e-mail",
    "Пароль",
    "Войти",
    "Вход закончился: войдите заново.",
    "Введите логин и пароль.",

    // --- каркас ---
    "Язык",
    "Здравствуйте",
    "Баланс",
    "Пополнить",
    "Разделы",

    "Мои серверы",
    "Веб-хостинг",
    "Мониторинг",
    "Telegram-бот",
    "откроется на сайте",
    "Где я вошёл",
    "Настройки",
    "Выйти",
    "Услуги пока не подключены. Откройте кабинет на сайте.",
    "Серверов пока нет.",

    "Игроки",
    "Карта",

    // --- оплата сервера ---
    "Оплачен до",
    { days -> "осталось ${plural(days, "день", "дня", "дней")}" },
    "без срока оплаты",
    "Не оплачен — продлите сервер",
    "Заблокирован администрацией — только просмотр",

    // --- роли/карточка ---
    "владелец",
    "совладелец",
    "Адрес",
    "Адрес скопирован",

    // --- управление сервером ---
    "Запустить",
    "Остановить",
    "Перезапустить",
    "Консоль",
    "Остановить сервер? Игроки будут отключены.",
    "Перезапустить сервер? Игроки будут отключены.",
    "Запустить сервер?",
    "выполняется…",
    "Готово",
    "Не выполнено",
    "Контейнер работает, но игра не отвечает",

    // --- метрики ---
    "Процессор",
    "Память",
    "Диск",
    "FPS",
    "Узел",
    "Тариф",
    "Сборка",
    "Диск переполнен",
    "Сейчас на сервере",
    "Продлить на сайте",

    // --- консоль ---
    "Подключение…",
    "Онлайн",
    "Сервер выключен — ждём запуска",
    "Связь прервалась — переподключимся через несколько секунд",
    "Консоль недоступна",
    "Команда (латиницей)",
    "Отправить",
    "Только просмотр: нет права отправлять команды",
    "Команды — только латиницей: кириллицу сервер вырезает.",
    "Слишком часто — подождите секунду.",
    "Команда не принята.",
    "Пропуск не принят — берём новый.",
    "Готовые команды",
    "Открыто слишком много консолей — закройте лишние.",

    // --- «где я вошёл» ---
    "Это устройство",
    "Был активен",
    "Выйти на всех остальных",
    "Выйти на всех устройствах, кроме этого?",
    { n -> "Выход выполнен на ${plural(n, "устройстве", "устройствах", "устройствах")}" },
    "Выйти на этом устройстве",
    "Отключить это устройство от аккаунта?",

    // --- уведомления ---
    "Уведомления о серверах",
    "Сервер упал, завис, заканчивается оплата",
    "Проверить уведомления",
    "Проверочное уведомление отправлено",
    "Уведомления появятся в следующей версии приложения.",
    "Телефон записан. Уведомления начнут приходить, когда их включат на сервере.",
    "Уведомления запрещены в настройках телефона.",

    // --- нижняя панель и шторка ---
    "Главная",
    "Серверы",
    "Баланс",
    "Профиль",
    "Новый сервер",
    "Профиль",
    "Аккаунт",
    "Скопировать адрес",
    "онлайн",
    "Язык профиля меняется на сайте",

    // --- код вместо пароля ---
    "Придумайте код",
    "4 цифры — для входа в приложение вместо пароля",
    "Повторите код",
    "Коды не совпали. Придумайте код ещё раз.",
    "Введите код",
    "Введите текущий код",
    { left -> "Неверный код. Осталось попыток: $left" },
    "Забыли код?",
    "Чтобы задать новый код, войдите заново по логину и паролю. Выйти из аккаунта?",
    "Слишком много неверных кодов. Войдите по логину и паролю.",
    "Код изменён",

    // --- биометрия ---
    "Входить по отпечатку?",
    "Отпечаток пальца или лицо вместо ввода кода. Код всё равно останется.",
    "Вход в HostPanel",
    "Подтвердите, что это вы",
    "Ввести код",
    "Безопасность",
    "Сменить код",
    "Вход по отпечатку",
    "Отпечаток пальца или лицо вместо кода",
    "Нет",
    "Профиль на сайте",

    // --- вход и регистрация ---
    "Вход",
    "Регистрация",
    "Забыли пароль?",
    "Нет аккаунта? Зарегистрироваться",
    "Уже есть аккаунт? Войти",
    "Новый аккаунт hostpanel.example",
    "Регистрация пока проходит на сайте: откроется браузер, после неё вернитесь сюда и войдите тем же логином.",
    "Создать аккаунт на сайте",

    // --- сбой приложения ---
    "Приложение закрылось с ошибкой",
    "Скопируйте отчёт и пришлите разработчику — так ошибку найдут быстрее. Паролей и токенов в нём нет.",
    "Скопировать отчёт",

    // --- общие ---
    "Повторить",
    "Отмена",
    "Да",
    "Понятно",
    "Назад",
    "Нет связи с сервером. Проверьте интернет.",
    "Что-то пошло не так. Повторите позже.",
    { "обновлено $it" },

    // --- вкладки сервера ---
    "Обзор",
    "Консоль",
    "Защита",
    "Журнал",
    { key -> if (key == "activity") "Ещё" else key },
    "Больше всех убийств",

    // --- нижние вкладки ---
    "Главная",
    "Серверы",
    "Заказать",
    "Баланс",
    "Профиль",
)

/**
 * Uzbek nouns stay singular after a number, so the count lambdas here put the number straight in
 * front of the word and do not call plural. This list has to keep exactly the same order as RU.
 */
val UZ = Strings(
    // --- вход ---
    "Kabinetga kirish",
    "hostpanel.example serverlari, saytlari va balansi",
    "Login yoki e-mail",
    "Parol",
    "Kirish",
    "Seans tugadi: qaytadan kiring.",
    "Login va parolni kiriting.",

    // --- каркас ---
    "Til",
    "Assalomu alaykum",
    "Balans",
    "To‘ldirish",
    "Bo‘limlar",

    "Mening serverlarim",
    "Veb-xosting",
    "Monitoring",
    "Telegram-bot",
    "saytda ochiladi",
    "Qayerda kirganman",
    "Sozlamalar",
    "Chiqish",
    "Xizmatlar hali ulanmagan. Kabinetni saytda oching.",
    "Hozircha serverlar yo‘q.",

    "O‘yinchilar",
    "Xarita",

    // --- оплата сервера ---
    "To‘langan muddat",
    { days -> "$days kun qoldi" },
    "to‘lov muddatisiz",
    "To‘lanmagan — serverni uzaytiring",
    "Ma’muriyat tomonidan bloklangan — faqat ko‘rish",

    // --- роли/карточка ---
    "egasi",
    "sherik egasi",
    "Manzil",
    "Manzil nusxalandi",

    // --- управление сервером ---
    "Ishga tushirish",
    "To‘xtatish",
    "Qayta ishga tushirish",
    "Konsol",
    "Server to‘xtatilsinmi? O‘yinchilar uziladi.",
    "Server qayta ishga tushirilsinmi? O‘yinchilar uziladi.",
    "Server ishga tushirilsinmi?",
    "bajarilmoqda…",
    "Tayyor",
    "Bajarilmadi",
    "Konteyner ishlayapti, lekin o‘yin javob bermayapti",

    // --- метрики ---
    "Protsessor",
    "Xotira",
    "Disk",
    "FPS",
    "Tugun",
    "Tarif",
    "Yig‘ma",
    "Disk to‘lib qolgan",
    "Hozir serverda",
    "Saytda uzaytirish",

    // --- консоль ---
    "Ulanmoqda…",
    "Onlayn",
    "Server o‘chiq — ishga tushishini kutamiz",
    "Aloqa uzildi — bir necha soniyada qayta ulanamiz",
    "Konsol mavjud emas",
    "Buyruq (lotincha)",
    "Yuborish",
    "Faqat ko‘rish: buyruq yuborishga huquq yo‘q",
    "Buyruqlar faqat lotin harflarida: kirill harflarini server olib tashlaydi.",
    "Juda tez — bir soniya kuting.",
    "Buyruq qabul qilinmadi.",
    "Ruxsatnoma qabul qilinmadi — yangisini olamiz.",
    "Tayyor buyruqlar",
    "Juda ko‘p konsol ochilgan — ortiqchalarini yoping.",

    // --- «где я вошёл» ---
    "Shu qurilma",
    "Oxirgi faollik",
    "Boshqa barcha qurilmalardan chiqish",
    "Shu qurilmadan tashqari barcha qurilmalardan chiqilsinmi?",
    { n -> "$n ta qurilmadan chiqildi" },
    "Bu qurilmadan chiqish",
    "Bu qurilma akkauntdan uzilsinmi?",

    // --- уведомления ---
    "Serverlar haqida xabarlar",
    "Server o‘chdi, qotib qoldi, to‘lov muddati tugayapti",
    "Xabarlarni tekshirish",
    "Tekshiruv xabari yuborildi",
    "Xabarlar ilovaning keyingi versiyasida paydo bo‘ladi.",
    "Telefon yozib olindi. Xabarlar serverda yoqilgach kela boshlaydi.",
    "Telefon sozlamalarida xabarlar taqiqlangan.",

    // --- нижняя панель и шторка ---
    "Asosiy",
    "Serverlar",
    "Balans",
    "Profil",
    "Yangi server",
    "Profil",
    "Akkaunt",
    "Manzilni nusxalash",
    "onlayn",
    "Profil tili saytda o‘zgartiriladi",

    // --- код вместо пароля ---
    "Kod o‘ylab toping",
    "4 ta raqam — ilovaga parol o‘rniga kirish uchun",
    "Kodni takrorlang",
    "Kodlar mos kelmadi. Kodni qaytadan o‘ylab toping.",
    "Kodni kiriting",
    "Joriy kodni kiriting",
    { left -> "Kod noto‘g‘ri. Qolgan urinishlar: $left" },
    "Kodni unutdingizmi?",
    "Yangi kod o‘rnatish uchun login va parol bilan qaytadan kiring. Akkauntdan chiqilsinmi?",
    "Noto‘g‘ri kod juda ko‘p kiritildi. Login va parol bilan kiring.",
    "Kod o‘zgartirildi",

    // --- биометрия ---
    "Barmoq izi bilan kirilsinmi?",
    "Kod kiritish o‘rniga barmoq izi yoki yuz. Kod baribir saqlanadi.",
    "HostPanel ga kirish",
    "Bu siz ekanligingizni tasdiqlang",
    "Kodni kiritish",
    "Xavfsizlik",
    "Kodni o‘zgartirish",
    "Barmoq izi bilan kirish",
    "Kod o‘rniga barmoq izi yoki yuz",
    "Yo‘q",
    "Saytdagi profil",

    // --- вход и регистрация ---
    "Kirish",
    "Ro‘yxatdan o‘tish",
    "Parolni unutdingizmi?",
    "Akkaunt yo‘qmi? Ro‘yxatdan o‘ting",
    "Akkaunt bormi? Kirish",
    "Yangi hostpanel.example akkaunti",
    "Hozircha ro‘yxatdan o‘tish saytda: brauzer ochiladi, so‘ng bu yerga qaytib, o‘sha login bilan kiring.",
    "Saytda akkaunt yaratish",

    // --- сбой приложения ---
    "Ilova xato bilan yopildi",
    "Hisobotni nusxalab, dasturchiga yuboring — xato tezroq topiladi. Unda parol va tokenlar yo‘q.",
    "Hisobotni nusxalash",

    // --- общие ---
    "Qayta urinish",
    "Bekor qilish",
    "Ha",
    "Tushunarli",
    "Orqaga",
    "Server bilan aloqa yo‘q. Internetni tekshiring.",
    "Nimadir noto‘g‘ri ketdi. Keyinroq qayta urinib ko‘ring.",
    { "yangilandi $it" },

    // --- вкладки сервера ---
    "Umumiy",
    "Konsol",
    "Himoya",
    "Jurnal",
    { key -> if (key == "activity") "Yana" else key },
    "Eng ko‘p o‘ldirganlar",

    // --- нижние вкладки ---
    "Bosh sahifa",
    "Serverlar",
    "Buyurtma",
    "Balans",
    "Profil",
)

/** Текущий набор строк интерфейса. По умолчанию — русский. */
val LocalStrings = staticCompositionLocalOf { RU }

/** Набор строк под код языка. Неизвестный код → русский. */
fun stringsFor(lang: String): Strings = when (lang) {
    "uz" -> UZ
    else -> RU
}
