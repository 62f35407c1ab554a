/*
 * Holds two complete sets of screen texts, one Russian and one Uzbek, each built as a single Scr
 * value. Plain entries are fixed strings, and lambda entries take runtime values such as a port,
 * an address, a player name, a count or a date. A table can be picked from a language code with
 * scrFor and handed down the Compose tree through LocalScr. UI code then reads the current table
 * from LocalScr, so switching language means providing the other table rather than passing strings
 * around. When nothing has been provided, SCR_RU is used. Count-dependent prompts such as stopQ,
 * restartQ and mapQ add the player count only when it is above zero, so stopQ(0) gives the short
 * question and stopQ(3) names the 3 players who would be dropped.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The Russian table is also the fallback for scrFor and the default for LocalScr, so it must
 * always be complete. Entries written as lambdas take runtime values and build the text on each
 * call. For example, untilLeft(d, 12) gives "до <d> · осталось 12 дн." and fwxUpdated(t) gives
 * "обновлено <t>".
 */
val SCR_RU = Scr(
    fw = "Защита и фаервол",
    fwHint = { port -> "Сервер прикрыт общей защитой узла от флуда. Здесь видно, что она поймала именно на вашем порту $port, и можно закрыть конкретный адрес вручную." },
    fwProtect = "Защита от флуда",
    fwCrowdsec = "Автоблокировка (CrowdSec)",
    fwOn = "включена",
    fwOff = "выключена",
    fwTop = "Откуда приходило",
    fwNone = "За сутки ничего не было",
    fwBlocks = "Вы заблокировали",
    fwNoBlocks = "Пока никого",
    fwAdd = "Заблокировать адрес",
    fwBlockBtn = "Заблокировать",
    fwxLead = "Здесь видно, кто стучится в ваш сервер и что защита с этим делает. Данные снимаются с самого узла и обновляются, пока эта вкладка открыта.",
    fwxShield = "Щит узла",
    fwxShieldOn = "Работает",
    fwxShieldOff = "Не включён",
    fwxShieldWhat = "Сетевой фильтр узла: гасит флуд по вашему порту до того, как он дойдёт до игры.",
    fwxCrowdWhat = "Общая база адресов, с которых атакуют других. Адрес из неё не дойдёт до вас вовсе.",
    fwxHits = "Отбито за сутки",
    fwxHitsWhat = "Пакетов, которые защита отбросила на подходе к вашему порту.",
    fwxHeld = "Придержаны сейчас",
    fwxHeldWhat = "Адреса, которые защита держит прямо сейчас. Отпускаются сами.",
    fwxLive = "Кто ходит",
    fwxLiveOn = "в эфире",
    fwxLiveNone = "Пока никто не заходил и не выходил.",
    fwxLogOff = "Журнал подключений выключен",
    fwxLogOffWhat = "Сервер нигде не записывает, кто заходил и с какого адреса, поэтому показывать нечего. Включите — впишем в server.cfg одну строку, остальное не тронем.",
    fwxLogOnBtn = "Включить журнал",
    fwxLogQueued = "Журнал включён. Записи появятся после смены карты или перезапуска.",
    fwxIn = "зашёл",
    fwxOut = "вышел",
    fwxBlockThis = "Заблокировать этот адрес",
    fwxUpdated = { t -> "обновлено $t" },
    fwxNow = "только что",
    fwxTraffic = "Нагрузка канала",
    fwxInS = "входящий",
    fwxOutS = "исходящий",
    fwxTrWait = "Собираю замеры… первая точка появится через полминуты.",
    // Self-update
    fwxTrOld = "Агент на узле устарел — он ещё не умеет считать трафик. Обновляется сам, обычно в течение часа.",
    fwxAgentOld = "Агент на узле устарел",
    fwxAgentOldWhat = "Эта версия агента ещё не умеет отдавать подключения и трафик. Он обновляется сам — после этого раздел оживёт.",
    fwxPeak = "пик",
    fwxOnline = "Сейчас на сервере",
    fwxPing = "пинг",
    fwxLoss = "потери",
    fwxNobody = "Сейчас никого нет.",
    fwxEvents = "Входы и выходы",
    fwxBot = "бот",
    fwxMatch = "Этот адрес совпал с игроком",
    fwxVOne = { who ->
        "У $who связь рвётся на его стороне — у остальных в это же время потерь нет. Сервер и узел тут ни при чём: ему помогут провод вместо Wi-Fi, выключенные закачки и перезагрузка роутера."
    },
    fwxVMany = "Потери сразу у большинства игроков — это уже похоже на сервер или канал, а не на их интернет. Напишите нам, посмотрим со своей стороны: такие случаи мы видим по приборам узла.",
    fwxVPing = { who ->
        "У $who высокий пинг — он далеко или сидит через мобильный интернет. На стороне сервера это не лечится, и на других игроков не влияет."
    },
    fwxVProt = { who ->
        "Пакеты $who режет защита узла — отсюда и потери. Напишите нам: если он обычный игрок, а не источник флуда, мы поднимем для него порог."
    },
    fwxKick = "Убрать с сервера",
    fwxKickQ = { who -> "Убрать $who с сервера? Он сможет зайти снова — это не блокировка." },
    fwxKickDone = "Игрок убран с сервера.",
    fwxSuspect = "подозрение",
    fwxSpoof = "Важно: в UDP адрес отправителя подделывается. Совпадение — сильная зацепка, но не доказательство: бывает, что чужой адрес подставляют нарочно, чтобы вы забанили не того.",
    notIpv4 = "Это не похоже на IPv4-адрес.",
    secAgo = { c -> "$c с назад" },
    blockQ = { ip -> "Заблокировать адрес $ip на этом сервере?" },
    unblockQ = { ip -> "Снять блокировку с $ip?" },
    unblock = "Снять",
    nodeDownLater = "Узел сейчас недоступен, попробуйте позже.",
    kickViaConsole = "Убрать через консоль",
    kickViaConsoleQ = { f -> "Узел сейчас недоступен. Убрать $f через консоль? Он сможет зайти снова — это не блокировка." },
    playersLag = "Список из мониторинга — может отставать на несколько минут.",
    packets = { d -> "$d пак." },
    fwFallback = "Узел не отвечает напрямую — данные идут через задачи, чуть медленнее.",
    copiedShort = "Скопировано",
    botsN = { n -> "+$n ботов" },
    untilLeft = { d, days -> "до $d · осталось $days дн." },
    noTerm = "без срока",
    graceUntil = { date -> "отсрочка до $date" },
    unpaidPlate = "Не оплачен — продлите",
    blocked = "заблокирован",
    emptyServers = "У вас пока нет игровых серверов. Закажите первый — он будет готов за пару минут.",
    orderServer = "Заказать сервер",
    quick = "Быстрые действия",
    oneCore = "% одного ядра",
    freeSpace = "Диск переполнен — освободите место",
    match = "Матч",
    nobodyNow = "Сейчас никого нет",
    bot = "бот",
    score = "счёт",
    load24 = "Нагрузка",
    lastEvents = "Последние события",
    allEvents = "Весь журнал",
    changeMap = "Сменить карту",
    chooseMap = "Выберите карту",
    stopQ = { n -> if (n > 0) "Остановить сервер? Вылетят игроки: $n." else "Остановить сервер?" },
    restartQ = { n -> if (n > 0) "Перезапустить сервер? Вылетят игроки: $n." else "Перезапустить сервер?" },
    mapQ = { m, n ->
        if (n > 0) "Сменить карту на $m? Игроки ($n) перезайдут на новую карту." else "Сменить карту на $m?"
    },
    running = "выполняется…",
    nowPeak = { now, peak -> "сейчас $now · пик $peak" },
    noData = "Данных пока нет",
    kbs = "КБ/с",
    mbs = "МБ/с",
    mb = "МБ",
    players = "Игроки",
    cpu = "CPU",
    memory = "Память",
    network = "Сеть",
    disk = "Диск",
    topUp = "Пополнить",
    creditLater = "Отсрочку можно взять, когда закончится оплаченный срок.",
    creditActive = { date -> "Отсрочка до $date" },
    creditAction = { days -> "Отложить на $days дн." },
    dedicatedIp = "Выделенный IP",
    address = "Адрес",
    copiedAddress = "Адрес скопирован",
    tps = "TPS",
    protectedUntil = "Защита до",
    daysLeft1 = "остался 1 день",
    daysLeft24 = "осталось",
    daysLeft59 = "осталось",
    lblTopDeaths = "Больше всех смертей",
    upgradeForStats = "Статистика игроков — на тарифе побольше",
    cmdSent = { act ->
        when (act) {
            "start" -> "Сервер запускается"
            "stop" -> "Сервер останавливается"
            "restart" -> "Сервер перезапускается"
            else -> "Команда отправлена"
        }
    },
)

/**
 * This table must name the same Scr fields as SCR_RU. Any field that Scr declares without a
 * default has to appear here too, or the file will not compile. The Uzbek texts use ‘ in o‘ and g‘
 * throughout, and a few hints (fwxVMany, fwxSpoof, fwxLogOffWhat) are shorter than their Russian
 * counterparts.
 */
val SCR_UZ = Scr(
    fw = "Himoya va fayervol",
    fwHint = { port -> "Server tugunning umumiy flud himoyasi ostida. Bu yerda aynan sizning $port portingizda nima ushlanganini ko‘rasiz va kerakli manzilni qo‘lda yopishingiz mumkin." },
    fwProtect = "Flud himoyasi",
    fwCrowdsec = "Avtobloklash (CrowdSec)",
    fwOn = "yoqilgan",
    fwOff = "o‘chirilgan",
    fwTop = "Qayerdan kelgan",
    fwNone = "Bir kunda hech narsa bo‘lmadi",
    fwBlocks = "Siz bloklaganlar",
    fwNoBlocks = "Hozircha hech kim",
    fwAdd = "Manzilni bloklash",
    fwBlockBtn = "Bloklash",
    fwxLead = "Bu yerda kim serveringizga uringani va himoya bunga nima qilgani ko‘rinadi. Ma’lumotlar tugundan olinadi va bu bo‘lim ochiq turganda yangilanadi.",
    fwxShield = "Tugun qalqoni",
    fwxShieldOn = "Ishlayapti",
    fwxShieldOff = "Yoqilmagan",
    fwxShieldWhat = "Tugun tarmoq filtri: floodni o‘yinga yetib bormasdan to‘xtatadi.",
    fwxCrowdWhat = "Boshqalarga hujum qilayotgan manzillarning umumiy bazasi. Undagi manzil sizga umuman yetib kelmaydi.",
    fwxHits = "Bir kunda qaytarilgan",
    fwxHitsWhat = "Himoya portingiz oldida tashlab yuborgan paketlar.",
    fwxHeld = "Hozir ushlab turilgan",
    fwxHeldWhat = "Himoya hozir ushlab turgan manzillar. O‘zlari qo‘yib yuboriladi.",
    fwxLive = "Kim kirib-chiqyapti",
    fwxLiveOn = "efirda",
    fwxLiveNone = "Hozircha hech kim kirmagan va chiqmagan.",
    fwxLogOff = "Ulanishlar jurnali o‘chiq",
    fwxLogOffWhat = "Server kim va qaysi manzildan kirganini hech qayerga yozmaydi. Yoqing — server.cfg’ga bitta qator yozamiz, qolganiga tegmaymiz.",
    fwxLogOnBtn = "Jurnalni yoqish",
    fwxLogQueued = "Jurnal yoqildi. Yozuvlar xarita almashgach yoki qayta ishga tushgach paydo bo‘ladi.",
    fwxIn = "kirdi",
    fwxOut = "chiqdi",
    fwxBlockThis = "Bu manzilni bloklash",
    fwxUpdated = { t -> "yangilandi: $t" },
    fwxNow = "hozirgina",
    fwxTraffic = "Kanal yuklamasi",
    fwxInS = "kiruvchi",
    fwxOutS = "chiquvchi",
    fwxTrWait = "O‘lchovlar yig‘ilmoqda… birinchi nuqta yarim daqiqadan keyin.",
    fwxTrOld = "Tugundagi agent eskirgan — u hali trafikni sanay olmaydi. O‘zi yangilanadi, odatda bir soat ichida.",
    fwxAgentOld = "Tugundagi agent eskirgan",
    fwxAgentOldWhat = "Agentning bu versiyasi ulanishlar va trafikni bera olmaydi. U o‘zi yangilanadi — shundan keyin bo‘lim jonlanadi.",
    fwxPeak = "cho‘qqi",
    fwxOnline = "Hozir serverda",
    fwxPing = "ping",
    fwxLoss = "yo‘qotish",
    fwxNobody = "Hozir hech kim yo‘q.",
    fwxEvents = "Kirish va chiqishlar",
    fwxBot = "bot",
    fwxMatch = "Bu manzil o‘yinchi bilan mos keldi",
    fwxVOne = { who ->
        "$who aloqasi o‘z tomonida uzilmoqda — ayni paytda boshqalarda yo‘qotish yo‘q. Server va tugun aybdor emas: unga Wi-Fi o‘rniga sim, yuklamalarni o‘chirish va routerni qayta yoqish yordam beradi."
    },
    fwxVMany = "Yo‘qotish bir vaqtda ko‘pchilikda — bu ularning internetiga emas, serverga yoki kanalga o‘xshaydi. Bizga yozing, o‘z tomonimizdan qaraymiz.",
    fwxVPing = { who ->
        "$who pingi yuqori — u uzoqda yoki mobil internetda. Server tomonidan bu tuzatilmaydi va boshqa o‘yinchilarga ta’sir qilmaydi."
    },
    fwxVProt = { who ->
        "$who paketlarini tugun himoyasi to‘sayapti — yo‘qotish shundan. Bizga yozing: agar u oddiy o‘yinchi bo‘lsa, chegarani ko‘taramiz."
    },
    fwxKick = "Serverdan chiqarish",
    fwxKickQ = { who -> "$who serverdan chiqarilsinmi? U yana kira oladi — bu bloklash emas." },
    fwxKickDone = "O‘yinchi serverdan chiqarildi.",
    fwxSuspect = "shubha",
    fwxSpoof = "Muhim: UDP’da jo‘natuvchi manzili soxtalashtiriladi. Moslik — kuchli ishora, lekin dalil emas.",
    notIpv4 = "Bu IPv4-manzilga o‘xshamaydi.",
    secAgo = { c -> "$c s oldin" },
    blockQ = { ip -> "$ip manzili bu serverda bloklansinmi?" },
    unblockQ = { ip -> "$ip dan blok olib tashlansinmi?" },
    unblock = "Olib tashlash",
    nodeDownLater = "Tugun hozir mavjud emas, keyinroq urinib ko‘ring.",
    kickViaConsole = "Konsol orqali chiqarish",
    kickViaConsoleQ = { f -> "Tugun hozir mavjud emas. $f konsol orqali chiqarilsinmi? U yana kira oladi — bu bloklash emas." },
    playersLag = "Ro‘yxat monitoringdan — bir necha daqiqa kechikishi mumkin.",
    packets = { d -> "$d pak." },
    fwFallback = "Tugun to‘g‘ridan-to‘g‘ri javob bermayapti — ma’lumotlar vazifalar orqali, biroz sekinroq.",
    copiedShort = "Nusxalandi",
    botsN = { n -> "+$n bot" },
    untilLeft = { d, days -> "$d gacha · $days kun qoldi" },
    noTerm = "muddatsiz",
    graceUntil = { date -> "$date gacha muhlat" },
    unpaidPlate = "To‘lanmagan — uzaytiring",
    blocked = "bloklangan",
    emptyServers = "Sizda hali o‘yin serverlari yo‘q. Birinchisini buyurtma qiling — bir-ikki daqiqada tayyor bo‘ladi.",
    orderServer = "Server buyurtma qilish",
    quick = "Tezkor amallar",
    oneCore = "% bitta yadro",
    freeSpace = "Disk to‘lgan — joy bo‘shating",
    match = "O‘yin",
    nobodyNow = "Hozir hech kim yo‘q",
    bot = "bot",
    score = "hisob",
    load24 = "Yuklama",
    lastEvents = "So‘nggi hodisalar",
    allEvents = "Butun jurnal",
    changeMap = "Xaritani almashtirish",
    chooseMap = "Xaritani tanlang",
    stopQ = { n -> if (n > 0) "Server to‘xtatilsinmi? O‘yinchilar uziladi: $n." else "Server to‘xtatilsinmi?" },
    restartQ = { n ->
        if (n > 0) "Server qayta ishga tushirilsinmi? O‘yinchilar uziladi: $n." else "Server qayta ishga tushirilsinmi?"
    },
    mapQ = { m, n ->
        if (n > 0) "Xarita $m ga almashtirilsinmi? O‘yinchilar ($n) yangi xaritaga qayta kiradi." else "Xarita $m ga almashtirilsinmi?"
    },
    running = "bajarilmoqda…",
    nowPeak = { now, peak -> "hozir $now · cho‘qqi $peak" },
    noData = "Hozircha ma’lumot yo‘q",
    kbs = "KB/s",
    mbs = "MB/s",
    mb = "MB",
    players = "O‘yinchilar",
    cpu = "CPU",
    memory = "Xotira",
    network = "Tarmoq",
    disk = "Disk",
    topUp = "To‘ldirish",
    creditLater = "Muhlatni to‘langan muddat tugagach olish mumkin.",
    creditActive = { date -> "$date gacha muhlat" },
    creditAction = { days -> "$days kunga kechiktirish" },
    dedicatedIp = "Ajratilgan IP",
    address = "Manzil",
    copiedAddress = "Manzil nusxalandi",
    tps = "TPS",
    protectedUntil = "Himoya muddati",
    daysLeft1 = "1 kun qoldi",
    daysLeft24 = "qoldi:",
    daysLeft59 = "qoldi:",
    lblTopDeaths = "Eng ko‘p halok bo‘lganlar",
    upgradeForStats = "O‘yinchilar statistikasi — kattaroq tarifda",
    cmdSent = { act ->
        when (act) {
            "start" -> "Server ishga tushirilmoqda"
            "stop" -> "Server to‘xtatilmoqda"
            "restart" -> "Server qayta ishga tushirilmoqda"
            else -> "Buyruq yuborildi"
        }
    },
)

/**
 * Because this is a static composition local, reads of it are not tracked one by one. Providing a
 * different table recomposes everything inside that provider, which fits a value that changes
 * rarely, such as the interface language. The lambda runs only when a composable reads LocalScr
 * with no provider above it, and then the Russian table is returned. Any screen shown outside a
 * provider therefore falls back to Russian rather than failing.
 */
val LocalScr: ProvidableCompositionLocal<Scr> = staticCompositionLocalOf { SCR_RU }
/**
 * The match is exact and case-sensitive, and only the string "uz" selects the Uzbek table. Every
 * other input falls back to Russian, including "UZ", "uz-UZ", "en" and an empty string, so
 * scrFor("uz-UZ") returns SCR_RU. Both results are the same top-level instances on every call, and
 * no new table is built. A regional or upper-case code must therefore be reduced to exactly "uz"
 * before it is passed in, or Uzbek users will see Russian text.
 */
fun scrFor(lang: String): Scr = if (lang == "uz") SCR_UZ else SCR_RU
