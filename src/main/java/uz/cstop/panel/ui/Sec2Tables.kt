/*
 * Holds two matching tables of UI labels, one in Russian and one in Uzbek, for the file manager,
 * settings, schedule, subscription, addresses, HLTV, co-owners and assistant screens. Each table
 * is built by a single positional call to Sec2. Plain strings are fixed captions. Lambdas either
 * format text around a value, such as a file name, percent, day count, price or port, or turn a
 * server key into a caption. sec2For picks a table from a language code, and LocalSec2 passes the
 * chosen table down a Compose tree. Because the arguments are positional, both tables must list
 * their entries in the same order as Sec2's parameters. Inserting or dropping one entry in only
 * one table shifts every later label into the wrong slot, or breaks the call if the types stop
 * matching.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.staticCompositionLocalOf

// Подписи на двух языках; нужный набор выбирается по языку интерфейса (sec2For).

val SEC2_RU = Sec2(
    // Файловый менеджер
    "Папка мода",
    "Наверх",
    "Закачать файл",
    "Новая папка",
    "Переименовать",
    "Удалить",
    { "Переместить «$it» в корзину? Вернуть можно в течение 7 дней." },
    "Имя папки",
    "Новое имя",
    "Сохранить",
    "Сохранено",
    "Только просмотр: нет права менять файлы",
    { "Файл «$it» уже есть. Заменить?" },
    "Заменить",
    "Такой тип файла закачивать нельзя.",
    "Файл больше 512 МБ.",
    { "Закачка… $it%" },
    "Файл закачан",
    "Папка пуста.",
    { "Кодировка файла: $it" },
    "Есть несохранённые изменения. Выйти без сохранения?",
    "Выйти",
    "Корзина",
    "Корзина пуста.",
    "Вернуть",
    "Очистить корзину",
    "Удалить всё из корзины насовсем? Вернуть эти файлы будет нельзя.",
    "Файл возвращён",
    "Прежние версии",
    "Прежних версий у этого файла нет.",
    "Взять эту версию",
    "Текст версии попадёт в редактор — проверьте и нажмите «Сохранить».",
    "Восстановить копию можно только на остановленном сервере. " +
        "Остановите его кнопкой в шапке сервера и вернитесь сюда.",
    "Файл в cp1251 — эмодзи и редкие буквы не сохранятся, " +
        "вместо них будет «?».",
    "На прежнем месте уже что-то лежит. Переименуйте или удалите то, " +
        "что мешает, и повторите.",
    "Удалённое лежит здесь 7 дней, потом пропадает само. " +
        "Корзина одна на весь сервер.",

    // Настройки
    "Настройки",
    "Остальное в server.cfg",
    { "Сохранить ($it)" },
    "Настройки записаны",
    "Работает только с ReGameDLL — на этой сборке его нет.",
    "Открыть server.cfg целиком",
    "Только просмотр: нет права менять настройки",
    "вкл", "выкл", "не задано",
    "Найти: время, деньги, friendlyfire…",
    { "Изменений: $it" },

    // Расписание
    "Отменить",
    "Новое правило",
    "Правило",
    {
        // Turns a scheduled-rule action key into its caption, for example "logs" gives "Очистка
        // журналов". Any key not listed is shown as the raw key, so a new action type still shows
        // up, just untranslated. The Uzbek table must handle the same set of keys.
        when (it) {
            "backup" -> "Копия"
            "cmd" -> "Команда в консоль"
            "logs" -> "Очистка журналов"
            "stop" -> "Остановка"
            "start" -> "Запуск"
            "restart" -> "Перезапуск"
            else -> it
        }
    },
    "В заданное время",
    "Каждые N минут",
    listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"),
    "каждый день",
    "Время (ЧЧ:ММ, Ташкент)",
    "Каждые, мин (не меньше 30)",
    "Команда (латиницей)",
    "Ждать, пока сервер опустеет",
    "Ждать не дольше, мин",
    "Предупредить игроков",
    "Следующий запуск",
    "Последний",
    "ещё не было",
    "Удалить правило?",
    "Время — в виде ЧЧ:ММ",

    // Подписка
    "Оплачен до",
    { d -> "осталось $d дн." },
    { d -> "просрочен на $d дн." },
    "Удалится при неоплате",
    { d -> "архив хранится $d дн. после удаления" },
    "Месяц",
    "Скидка действует до",
    "Скидка пропадёт при смене тарифа",
    "На балансе",
    { "Продлить на месяц — $it" },
    { "Продлить сервер на месяц? С баланса спишется $it." },
    "Отсрочка",
    { d -> "Отсрочка на $d дн." },
    {
        // Turns the reason code for why a deferral can't be taken into a short clause, for example
        // "young" gives "сервер слишком новый". As with the action keys, an unknown code falls
        // through and is shown unchanged.
        when (it) {
            "active" -> "уже идёт"
            "off" -> "недоступна"
            "used" -> "уже использована"
            "later" -> "станет доступна ближе к концу срока"
            "young" -> "сервер слишком новый"
            else -> it
        }
    },
    { d -> "Взять отсрочку на $d дн.? Сервер продолжит работать, оплатить нужно будет позже." },
    "Тестовый период",

    // Адреса
    "Адрес",
    "Общий адрес узла",
    "Свой адрес",
    { "Сменить порт на случайный — $it" },
    { "Сменить порт на случайный? Спишется $it. Игрокам придётся заходить по новому адресу." },
    "Новый порт",
    "Сменить порт",
    "Мои адреса на этом узле",
    "Перевести сюда",
    { "Перевести сервер на $it? Адрес для игроков изменится." },
    { "Продлить адрес — $it/мес." },
    { ip, sum -> "Продлить адрес $ip на месяц? Спишется $sum." },
    "Красивые номера",
    { "Купить — $it" },
    { port, sum -> "Купить порт $port? Спишется $sum." },
    { "серверов на адресе: $it" },

    // HLTV
    "У этого сервера нет HLTV.",
    "Включена", "Выключена",
    { "Включить — $it" },
    "Включить",
    "Выключить",
    "Сейчас включает только администрация.",
    "Название трансляции",
    "Задержка, с",
    "Имя в списке серверов",
    "Пароль зрителя",
    "Зрителей не больше",
    "Чат зрителей",
    "Показывать адрес игры",
    "Порт ещё не выделен",
    { "Включить HLTV? Спишется $it." },

    // Коллеги
    "Пригласить",
    "Логин на hosting.example (от 3 букв)",
    "Логин",
    "Права",
    "Убрать",
    { "Убрать $it из совладельцев?" },
    { a, b -> "$a из $b" },
    "с",
    {
        // Turns a permission key into a caption for the co-owner rights list, passing unknown keys
        // through as they are. The lambda after it works differently: it names a permission group,
        // and any group key other than the four listed becomes "Прочее" rather than the key
        // itself. A new group therefore lands under the catch-all heading, not under its own name.
        when (it) {
            "cfg_write" -> "Менять файлы и настройки"
            "backup" -> "Копии"
            "layers" -> "Смена сборки"
            "schedule" -> "Расписание"
            "cfg_read" -> "Читать файлы и настройки"
            "db" -> "База данных"
            "files" -> "Доступ FTP"
            "power" -> "Запуск и остановка"
            "console_read" -> "Видеть консоль"
            "console_send" -> "Команды в консоль"
            "runopts" -> "Параметры запуска"
            "backup_restore" -> "Восстановление из копии"
            else -> it
        }
    },
    { key ->
        when (key) {
            "backup" -> "Копии"
            "files" -> "Файлы и настройки"
            "console" -> "Консоль"
            "control" -> "Управление"
            else -> "Прочее"
        }
    },
    "Приглашение отправлено",

    // Ассистент
    "Спросите помощника…",
    "Новая беседа",
    "Беседы",
    "Помощник работает…",
    { "осталось вопросов: $it" },
    "без ограничений",
    { "Кошелёк помощника: $it" },
    "Пополнить кошелёк",
    { "Перевести $it с баланса в кошелёк помощника?" },
    "Сумма",
    { "не меньше $it" },
    "Остановить",
    { "Откатить: $it" },
    "Да, выполнить",
    "Нет",
    "Выберите вариант",
    { "списано $it" },
    "Опишите проблему — помощник посмотрит файлы и консоль и предложит решение.",
    "Не получилось",
)

/**
 * Uzbek table, in the same positional order as the Russian one above. Word order differs in some
 * templates. The "a of b" counter is written as "$b dan $a", so a=2, b=5 gives "5 dan 2", while
 * the Russian gives "2 из 5". Because of this, the lambda receives both values and builds the
 * whole phrase, rather than the screen joining the parts itself. The weekday list starts on Monday
 * and has seven entries, matching the Russian list index for index.
 */
val SEC2_UZ = Sec2(
    // Файловый менеджер
    "Mod papkasi",
    "Yuqoriga",
    "Fayl yuklash",
    "Yangi papka",
    "Nomini o‘zgartirish",
    "O‘chirish",
    { "«$it» savatga ko‘chirilsinmi? 7 kun ichida qaytarish mumkin." },
    "Papka nomi",
    "Yangi nom",
    "Saqlash",
    "Saqlandi",
    "Faqat ko‘rish: fayllarni o‘zgartirishga huquq yo‘q",
    { "«$it» fayli allaqachon bor. Almashtirilsinmi?" },
    "Almashtirish",
    "Bunday turdagi faylni yuklab bo‘lmaydi.",
    "Fayl 512 MB dan katta.",
    { "Yuklanmoqda… $it%" },
    "Fayl yuklandi",
    "Papka bo‘sh.",
    { "Fayl kodirovkasi: $it" },
    "Saqlanmagan o‘zgarishlar bor. Saqlamasdan chiqilsinmi?",
    "Chiqish",
    "Savat",
    "Savat bo‘sh.",
    "Qaytarish",
    "Savatni tozalash",
    "Savatdagi hamma narsa butunlay o‘chirilsinmi? Bu fayllarni qaytarib bo‘lmaydi.",
    "Fayl qaytarildi",
    "Oldingi versiyalar",
    "Bu faylning oldingi versiyalari yo‘q.",
    "Shu versiyani olish",
    "Versiya matni muharrirga tushadi — tekshiring va «Saqlash»ni bosing.",
    "Nusxani faqat to‘xtatilgan serverda tiklash mumkin. " +
        "Uni server sarlavhasidagi tugma bilan to‘xtating va bu yerga qayting.",
    "Fayl cp1251 da — emoji va kam uchraydigan harflar saqlanmaydi, " +
        "ularning o‘rniga «?» yoziladi.",
    "Avvalgi joyda allaqachon nimadir bor. Xalaqit berayotganini qayta " +
        "nomlang yoki o‘chiring va takrorlang.",
    "O‘chirilganlar bu yerda 7 kun turadi, keyin o‘zi yo‘qoladi. " +
        "Savat butun server uchun bitta.",

    // Настройки
    "Sozlamalar",
    "server.cfg dagi boshqalar",
    { "Saqlash (${it})" },
    "Sozlamalar yozildi",
    "Faqat ReGameDLL bilan ishlaydi — bu yig‘mada u yo‘q.",
    "server.cfg ni to‘liq ochish",
    "Faqat ko‘rish: sozlamalarni o‘zgartirishga huquq yo‘q",
    "yoq", "o‘ch", "berilmagan",
    "Qidirish: vaqt, pul, friendlyfire…",
    { "O‘zgarishlar: $it" },

    // Расписание
    "Bekor qilish",
    "Yangi qoida",
    "Qoida",
    {
        // Same action keys as the Russian mapping, with the same rule of passing unknown keys
        // through, so both languages show the same fallback for a new action.
        when (it) {
            "backup" -> "Nusxa"
            "cmd" -> "Konsolga buyruq"
            "logs" -> "Jurnallarni tozalash"
            "stop" -> "To‘xtatish"
            "start" -> "Ishga tushirish"
            "restart" -> "Qayta ishga tushirish"
            else -> it
        }
    },
    "Belgilangan vaqtda",
    "Har N daqiqada",
    listOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya"),
    "har kuni",
    "Vaqt (SS:DD, Toshkent)",
    "Har, daqiqa (kamida 30)",
    "Buyruq (lotincha)",
    "Server bo‘shashini kutish",
    "Ko‘pi bilan kutish, daqiqa",
    "O‘yinchilarni ogohlantirish",
    "Keyingi ishga tushish",
    "Oxirgi",
    "hali bo‘lmagan",
    "Qoida o‘chirilsinmi?",
    "Vaqt SS:DD ko‘rinishida",

    // Подписка
    "To‘langan muddat",
    { d -> "$d kun qoldi" },
    { d -> "$d kun kechikkan" },
    "To‘lanmasa o‘chiriladi",
    { d -> "o‘chirilgandan keyin arxiv $d kun saqlanadi" },
    "Oy",
    "Chegirma muddati",
    "Tarif o‘zgarsa chegirma yo‘qoladi",
    "Balansda",
    { "Bir oyga uzaytirish — $it" },
    { "Server bir oyga uzaytirilsinmi? Balansdan $it yechiladi." },
    "Muhlat",
    { d -> "$d kunlik muhlat" },
    {
        // Same deferral reason codes as the Russian mapping. If a code is added in one table, add
        // it in both, or one language shows the raw code while the other shows text.
        when (it) {
            "active" -> "allaqachon davom etmoqda"
            "off" -> "mavjud emas"
            "used" -> "allaqachon ishlatilgan"
            "later" -> "muddat oxiriga yaqin mavjud bo‘ladi"
            "young" -> "server juda yangi"
            else -> it
        }
    },
    { d -> "$d kunlik muhlat olinsinmi? Server ishlashda davom etadi, to‘lovni keyinroq qilasiz." },
    "Sinov muddati",

    // Адреса
    "Manzil",
    "Tugunning umumiy manzili",
    "O‘z manzil",
    { "Portni tasodifiyga almashtirish — $it" },
    { "Port tasodifiyga almashtirilsinmi? $it yechiladi. O‘yinchilar yangi manzil orqali kirishadi." },
    "Yangi port",
    "Portni almashtirish",
    "Bu tugundagi manzillarim",
    "Bu yerga o‘tkazish",
    { "Server $it ga o‘tkazilsinmi? O‘yinchilar uchun manzil o‘zgaradi." },
    { "Manzilni uzaytirish — oyiga $it" },
    { ip, sum -> "$ip manzili bir oyga uzaytirilsinmi? $sum yechiladi." },
    "Chiroyli raqamlar",
    { "Sotib olish — $it" },
    { port, sum -> "$port porti sotib olinsinmi? $sum yechiladi." },
    { "manzildagi serverlar: $it" },

    // HLTV
    "Bu serverda HLTV yo‘q.",
    "Yoqilgan", "O‘chirilgan",
    { "Yoqish — $it" },
    "Yoqish",
    "O‘chirish",
    "Hozircha faqat ma’muriyat yoqadi.",
    "Translyatsiya nomi",
    "Kechikish, s",
    "Serverlar ro‘yxatidagi nom",
    "Tomoshabin paroli",
    "Tomoshabinlar ko‘pi bilan",
    "Tomoshabinlar chati",
    "O‘yin manzilini ko‘rsatish",
    "Port hali ajratilmagan",
    { "HLTV yoqilsinmi? $it yechiladi." },

    // Коллеги
    "Taklif qilish",
    "hosting.example dagi login (kamida 3 harf)",
    "Login",
    "Huquqlar",
    "Olib tashlash",
    { "$it sherik egalardan olib tashlansinmi?" },
    { a, b -> "$b dan $a" },
    "dan",
    {
        // Same permission keys as the Russian mapping. "files" is worded here as just "FTP", while
        // the Russian reads "Доступ FTP". The group lambda after it likewise sends every unlisted
        // key to "Boshqa".
        when (it) {
            "cfg_write" -> "Fayl va sozlamalarni o‘zgartirish"
            "backup" -> "Nusxalar"
            "layers" -> "Yig‘mani almashtirish"
            "schedule" -> "Jadval"
            "cfg_read" -> "Fayl va sozlamalarni o‘qish"
            "db" -> "Ma’lumotlar bazasi"
            "files" -> "FTP"
            "power" -> "Ishga tushirish va to‘xtatish"
            "console_read" -> "Konsolni ko‘rish"
            "console_send" -> "Konsolga buyruqlar"
            "runopts" -> "Ishga tushirish parametrlari"
            "backup_restore" -> "Nusxadan tiklash"
            else -> it
        }
    },
    { key ->
        when (key) {
            "backup" -> "Nusxalar"
            "files" -> "Fayllar va sozlamalar"
            "console" -> "Konsol"
            "control" -> "Boshqaruv"
            else -> "Boshqa"
        }
    },
    "Taklif yuborildi",

    // Ассистент
    "Yordamchidan so‘rang…",
    "Yangi suhbat",
    "Suhbatlar",
    "Yordamchi ishlamoqda…",
    { "qolgan savollar: $it" },
    "cheklovsiz",
    { "Yordamchi hamyoni: $it" },
    "Hamyonni to‘ldirish",
    { "Balansdan yordamchi hamyoniga $it o‘tkazilsinmi?" },
    "Summa",
    { "kamida $it" },
    "To‘xtatish",
    { "Qaytarish: $it" },
    "Ha, bajarish",
    "Yo‘q",
    "Variantni tanlang",
    { "$it yechildi" },
    "Muammoni yozing — yordamchi fayllar va konsolni ko‘rib, yechim taklif qiladi.",
    "Bo‘lmadi",
)

/**
 * Default table for composables that have no provider above them, so they get the Russian labels.
 * A static composition local does not track which composables read it. Providing a different
 * table, for example after a language switch, recomposes the whole subtree under the provider.
 * That is acceptable for a value that rarely changes.
 */
val LocalSec2 = staticCompositionLocalOf { SEC2_RU }

/**
 * Only the exact code "uz" selects Uzbek. Any other value falls back to Russian, including "UZ" or
 * a regional form such as "uz-Latn", so callers must pass the bare lowercase code.
 */
fun sec2For(lang: String) = if (lang == "uz") SEC2_UZ else SEC2_RU
