package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The Russian table is also the fallback for scrFor and the default for LocalScr, so it must
 * always be complete. Entries written as lambdas take runtime values and build the text on each
 * call. For example, paidUntil(d, 12) gives "до <d> · осталось 12 дн." and fresh(t) gives
 * "обновлено <t>".
 */
val SCR_RU = Scr(
    fw = "Защита и фаервол",
    fwLine1 = { port -> "Сервер прикрыт общей защитой узла от флуда. Здесь видно, что она поймала именно на вашем порту $port, и можно закрыть конкретный адрес вручную." },
    fwFlood = "Защита от флуда",
    fwAuto = "Автоблокировка (CrowdSec)",
    fwOn = "включена",
    fwOff = "выключена",
    fwFrom = "Откуда приходило",
    fwQuiet = "За сутки ничего не было",
    fwMine = "Вы заблокировали",
    fwMineNone = "Пока никого",
    fwBlockTitle = "Заблокировать адрес",
    fwBlockBtn = "Заблокировать",
    fwL2a = "Здесь видно, кто стучится в ваш сервер и что защита с этим делает. Данные снимаются с самого узла и обновляются, пока эта вкладка открыта.",
    fwL2b = "Щит узла",
    fwL2c = "Работает",
    fwL2d = "Не включён",
    fwL2e = "Сетевой фильтр узла: гасит флуд по вашему порту до того, как он дойдёт до игры.",
    fwL3a = "Общая база адресов, с которых атакуют других. Адрес из неё не дойдёт до вас вовсе.",
    fwL3b = "Отбито за сутки",
    fwL3c = "Пакетов, которые защита отбросила на подходе к вашему порту.",
    fwL3d = "Придержаны сейчас",
    fwL3e = "Адреса, которые защита держит прямо сейчас. Отпускаются сами.",
    liveTitle = "Кто ходит",
    liveInside = "в эфире",
    liveQuiet = "Пока никто не заходил и не выходил.",
    liveEmpty = "Журнал подключений выключен",
    liveEmptyHint = "Сервер нигде не записывает, кто заходил и с какого адреса, поэтому показывать нечего. Включите — впишем в server.cfg одну строку, остальное не тронем.",
    liveEmptyBtn = "Включить журнал",
    logOn = "Журнал включён. Записи появятся после смены карты или перезапуска.",
    logGoT = "зашёл",
    logLeftT = "вышел",
    trust = "Заблокировать этот адрес",
    fresh = { t -> "обновлено $t" },
    ago = "только что",
    chBand = "Нагрузка канала",
    chIn = "входящий",
    chOut = "исходящий",
    chWait = "Собираю замеры… первая точка появится через полминуты.",
    // Self-update
    upStaleTitle = "Агент на узле устарел — он ещё не умеет считать трафик. Обновляется сам, обычно в течение часа.",
    upTitle = "Агент на узле устарел",
    upBody = "Эта версия агента ещё не умеет отдавать подключения и трафик. Он обновляется сам — после этого раздел оживёт.",
    faultTitle = "пик",
    faultNow = "Сейчас на сервере",
    faultPing = "пинг",
    faultLoss = "потери",
    faultEmpty = "Сейчас никого нет.",
    faultHelpTitle = "Входы и выходы",
    faultBot = "бот",
    faultHasPlayerTitle = "Этот адрес совпал с игроком",
    diag = { who ->
        "У $who связь рвётся на его стороне — у остальных в это же время потерь нет. Сервер и узел тут ни при чём: ему помогут провод вместо Wi-Fi, выключенные закачки и перезагрузка роутера."
    },
    diagPlayer = "Потери сразу у большинства игроков — это уже похоже на сервер или канал, а не на их интернет. Напишите нам, посмотрим со своей стороны: такие случаи мы видим по приборам узла.",
    diagPing = { who ->
        "У $who высокий пинг — он далеко или сидит через мобильный интернет. На стороне сервера это не лечится, и на других игроков не влияет."
    },
    diagShield = { who ->
        "Пакеты $who режет защита узла — отсюда и потери. Напишите нам: если он обычный игрок, а не источник флуда, мы поднимем для него порог."
    },
    kick = "Убрать с сервера",
    kickQ = { who -> "Убрать $who с сервера? Он сможет зайти снова — это не блокировка." },
    kickOk = "Игрок убран с сервера.",
    kickWarn = "подозрение",
    kickHint = "Важно: в UDP адрес отправителя подделывается. Совпадение — сильная зацепка, но не доказательство: бывает, что чужой адрес подставляют нарочно, чтобы вы забанили не того.",
    kickBad = "Это не похоже на IPv4-адрес.",
    ago2 = { c -> "$c с назад" },
    blockQ = { ip -> "Заблокировать адрес $ip на этом сервере?" },
    unblockQ = { ip -> "Снять блокировку с $ip?" },
    unblockBtn = "Снять",
    noGd = "Узел сейчас недоступен, попробуйте позже.",
    faultViaConsole = "Убрать через консоль",
    faultConsoleSurely = { f -> "Узел сейчас недоступен. Убрать $f через консоль? Он сможет зайти снова — это не блокировка." },
    statsStale = "Список из мониторинга — может отставать на несколько минут.",
    statsStaleIn = { d -> "$d пак." },
    statsStale2 = "Узел не отвечает напрямую — данные идут через задачи, чуть медленнее.",
    copied = "Скопировано",
    moreBots = { n -> "+$n ботов" },
    paidUntil = { d, days -> "до $d · осталось $days дн." },
    noExpiry = "без срока",
    graceUntil = { date -> "отсрочка до $date" },
    unpaid = "Не оплачен — продлите",
    blocked = "заблокирован",
    noServers = "У вас пока нет игровых серверов. Закажите первый — он будет готов за пару минут.",
    orderServer = "Заказать сервер",
    quickActions = "Быстрые действия",
    cpuOneCore = "% одного ядра",
    diskFull = "Диск переполнен — освободите место",
    match = "Матч",
    nobodyNow = "Сейчас никого нет",
    bot = "бот",
    score = "счёт",
    load = "Нагрузка",
    recentEvents = "Последние события",
    fullLog = "Весь журнал",
    changeMap = "Сменить карту",
    pickMap = "Выберите карту",
    stopQ = { n -> if (n > 0) "Остановить сервер? Вылетят игроки: $n." else "Остановить сервер?" },
    restartQ = { n -> if (n > 0) "Перезапустить сервер? Вылетят игроки: $n." else "Перезапустить сервер?" },
    changeMapQ = { m, n ->
        if (n > 0) "Сменить карту на $m? Игроки ($n) перезайдут на новую карту." else "Сменить карту на $m?"
    },
    running = "выполняется…",
    nowPeak = { now, peak -> "сейчас $now · пик $peak" },
    noData = "Данных пока нет",
    kbps = "КБ/с",
    mbps = "МБ/с",
    mb = "МБ",
    players = "Игроки",
    cpu = "CPU",
    memory = "Память",
    network = "Сеть",
    disk = "Диск",
    topUp = "Пополнить",
    playersMaxHint = "Отсрочку можно взять, когда закончится оплаченный срок.",
    requestedUntil = { date -> "Отсрочка до $date" },
    postpone = { days -> "Отложить на $days дн." },
    lockIp = "Выделенный IP",
)

/**
 * This table must name the same Scr fields as SCR_RU. Any field that Scr declares without a
 * default has to appear here too, or the file will not compile. The Uzbek texts use ‘ in o‘ and g‘
 * throughout, and a few hints (diagPlayer, kickHint, liveEmptyHint) are shorter than their Russian
 * counterparts.
 */
val SCR_UZ = Scr(
    fw = "Himoya va fayervol",
    fwLine1 = { port -> "Server tugunning umumiy flud himoyasi ostida. Bu yerda aynan sizning $port portingizda nima ushlanganini ko‘rasiz va kerakli manzilni qo‘lda yopishingiz mumkin." },
    fwFlood = "Flud himoyasi",
    fwAuto = "Avtobloklash (CrowdSec)",
    fwOn = "yoqilgan",
    fwOff = "o‘chirilgan",
    fwFrom = "Qayerdan kelgan",
    fwQuiet = "Bir kunda hech narsa bo‘lmadi",
    fwMine = "Siz bloklaganlar",
    fwMineNone = "Hozircha hech kim",
    fwBlockTitle = "Manzilni bloklash",
    fwBlockBtn = "Bloklash",
    fwL2a = "Bu yerda kim serveringizga uringani va himoya bunga nima qilgani ko‘rinadi. Ma’lumotlar tugundan olinadi va bu bo‘lim ochiq turganda yangilanadi.",
    fwL2b = "Tugun qalqoni",
    fwL2c = "Ishlayapti",
    fwL2d = "Yoqilmagan",
    fwL2e = "Tugun tarmoq filtri: floodni o‘yinga yetib bormasdan to‘xtatadi.",
    fwL3a = "Boshqalarga hujum qilayotgan manzillarning umumiy bazasi. Undagi manzil sizga umuman yetib kelmaydi.",
    fwL3b = "Bir kunda qaytarilgan",
    fwL3c = "Himoya portingiz oldida tashlab yuborgan paketlar.",
    fwL3d = "Hozir ushlab turilgan",
    fwL3e = "Himoya hozir ushlab turgan manzillar. O‘zlari qo‘yib yuboriladi.",
    liveTitle = "Kim kirib-chiqyapti",
    liveInside = "efirda",
    liveQuiet = "Hozircha hech kim kirmagan va chiqmagan.",
    liveEmpty = "Ulanishlar jurnali o‘chiq",
    liveEmptyHint = "Server kim va qaysi manzildan kirganini hech qayerga yozmaydi. Yoqing — server.cfg’ga bitta qator yozamiz, qolganiga tegmaymiz.",
    liveEmptyBtn = "Jurnalni yoqish",
    logOn = "Jurnal yoqildi. Yozuvlar xarita almashgach yoki qayta ishga tushgach paydo bo‘ladi.",
    logGoT = "kirdi",
    logLeftT = "chiqdi",
    trust = "Bu manzilni bloklash",
    fresh = { t -> "yangilandi: $t" },
    ago = "hozirgina",
    chBand = "Kanal yuklamasi",
    chIn = "kiruvchi",
    chOut = "chiquvchi",
    chWait = "O‘lchovlar yig‘ilmoqda… birinchi nuqta yarim daqiqadan keyin.",
    upStaleTitle = "Tugundagi agent eskirgan — u hali trafikni sanay olmaydi. O‘zi yangilanadi, odatda bir soat ichida.",
    upTitle = "Tugundagi agent eskirgan",
    upBody = "Agentning bu versiyasi ulanishlar va trafikni bera olmaydi. U o‘zi yangilanadi — shundan keyin bo‘lim jonlanadi.",
    faultTitle = "cho‘qqi",
    faultNow = "Hozir serverda",
    faultPing = "ping",
    faultLoss = "yo‘qotish",
    faultEmpty = "Hozir hech kim yo‘q.",
    faultHelpTitle = "Kirish va chiqishlar",
    faultBot = "bot",
    faultHasPlayerTitle = "Bu manzil o‘yinchi bilan mos keldi",
    diag = { who ->
        "$who aloqasi o‘z tomonida uzilmoqda — ayni paytda boshqalarda yo‘qotish yo‘q. Server va tugun aybdor emas: unga Wi-Fi o‘rniga sim, yuklamalarni o‘chirish va routerni qayta yoqish yordam beradi."
    },
    diagPlayer = "Yo‘qotish bir vaqtda ko‘pchilikda — bu ularning internetiga emas, serverga yoki kanalga o‘xshaydi. Bizga yozing, o‘z tomonimizdan qaraymiz.",
    diagPing = { who ->
        "$who pingi yuqori — u uzoqda yoki mobil internetda. Server tomonidan bu tuzatilmaydi va boshqa o‘yinchilarga ta’sir qilmaydi."
    },
    diagShield = { who ->
        "$who paketlarini tugun himoyasi to‘sayapti — yo‘qotish shundan. Bizga yozing: agar u oddiy o‘yinchi bo‘lsa, chegarani ko‘taramiz."
    },
    kick = "Serverdan chiqarish",
    kickQ = { who -> "$who serverdan chiqarilsinmi? U yana kira oladi — bu bloklash emas." },
    kickOk = "O‘yinchi serverdan chiqarildi.",
    kickWarn = "shubha",
    kickHint = "Muhim: UDP’da jo‘natuvchi manzili soxtalashtiriladi. Moslik — kuchli ishora, lekin dalil emas.",
    kickBad = "Bu IPv4-manzilga o‘xshamaydi.",
    ago2 = { c -> "$c s oldin" },
    blockQ = { ip -> "$ip manzili bu serverda bloklansinmi?" },
    unblockQ = { ip -> "$ip dan blok olib tashlansinmi?" },
    unblockBtn = "Olib tashlash",
    noGd = "Tugun hozir mavjud emas, keyinroq urinib ko‘ring.",
    faultViaConsole = "Konsol orqali chiqarish",
    faultConsoleSurely = { f -> "Tugun hozir mavjud emas. $f konsol orqali chiqarilsinmi? U yana kira oladi — bu bloklash emas." },
    statsStale = "Ro‘yxat monitoringdan — bir necha daqiqa kechikishi mumkin.",
    statsStaleIn = { d -> "$d pak." },
    statsStale2 = "Tugun to‘g‘ridan-to‘g‘ri javob bermayapti — ma’lumotlar vazifalar orqali, biroz sekinroq.",
    copied = "Nusxalandi",
    moreBots = { n -> "+$n bot" },
    paidUntil = { d, days -> "$d gacha · $days kun qoldi" },
    noExpiry = "muddatsiz",
    graceUntil = { date -> "$date gacha muhlat" },
    unpaid = "To‘lanmagan — uzaytiring",
    blocked = "bloklangan",
    noServers = "Sizda hali o‘yin serverlari yo‘q. Birinchisini buyurtma qiling — bir-ikki daqiqada tayyor bo‘ladi.",
    orderServer = "Server buyurtma qilish",
    quickActions = "Tezkor amallar",
    cpuOneCore = "% bitta yadro",
    diskFull = "Disk to‘lgan — joy bo‘shating",
    match = "O‘yin",
    nobodyNow = "Hozir hech kim yo‘q",
    bot = "bot",
    score = "hisob",
    load = "Yuklama",
    recentEvents = "So‘nggi hodisalar",
    fullLog = "Butun jurnal",
    changeMap = "Xaritani almashtirish",
    pickMap = "Xaritani tanlang",
    stopQ = { n -> if (n > 0) "Server to‘xtatilsinmi? O‘yinchilar uziladi: $n." else "Server to‘xtatilsinmi?" },
    restartQ = { n ->
        if (n > 0) "Server qayta ishga tushirilsinmi? O‘yinchilar uziladi: $n." else "Server qayta ishga tushirilsinmi?"
    },
    changeMapQ = { m, n ->
        if (n > 0) "Xarita $m ga almashtirilsinmi? O‘yinchilar ($n) yangi xaritaga qayta kiradi." else "Xarita $m ga almashtirilsinmi?"
    },
    running = "bajarilmoqda…",
    nowPeak = { now, peak -> "hozir $now · cho‘qqi $peak" },
    noData = "Hozircha ma’lumot yo‘q",
    kbps = "KB/s",
    mbps = "MB/s",
    mb = "MB",
    players = "O‘yinchilar",
    cpu = "CPU",
    memory = "Xotira",
    network = "Tarmoq",
    disk = "Disk",
    topUp = "To‘ldirish",
    playersMaxHint = "Muhlatni to‘langan muddat tugagach olish mumkin.",
    requestedUntil = { date -> "$date gacha muhlat" },
    postpone = { days -> "$days kunga kechiktirish" },
    lockIp = "Ajratilgan IP",
)

/**
 * The default is used only when a composable reads LocalScr with no CompositionLocalProvider above
 * it, so an unwrapped screen or preview shows Russian. Because the local is static, providing a
 * different Scr recomposes the whole subtree under the provider rather than only the places that
 * read it. That fits a value that changes only when the language changes.
 */
val LocalScr: ProvidableCompositionLocal<Scr> = staticCompositionLocalOf { SCR_RU }
/**
 * The match is exact and case-sensitive. Only "uz" selects SCR_UZ, while "UZ", "uz-UZ", an empty
 * string or any other code falls back to SCR_RU. The result is one of the two shared instances,
 * never a new one.
 */
fun scrFor(lang: String): Scr = if (lang == "uz") SCR_UZ else SCR_RU
