package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian strings for the project screens. Entries like max, deleteWarn, newsDel and ratingOf are
 * lambdas, so callers pass the count or title and get the finished sentence, and each language can
 * place the value where its grammar needs it.
 */
val PROJ_RU = ProjS(
    title = "Проекты", create = "Создать проект", empty = "Проектов пока нет.",
    max = { "Можно проектов: $it" }, hiddenAdmin = "Проект скрыт администрацией.",
    edit = "Изменить", save = "Сохранить", name = "Название", url = "Адрес сайта или сообщества",
    country = "Страна (2 буквы)", games = "Игры", linkedServers = "Серверы проекта",
    linkedServersHint = "Ваши серверы в мониторинге — хотя бы один", needMonitor = "Сначала добавьте сервер в мониторинг.",
    descRu = "Описание (русский)", descUz = "Описание (узбекский)", features = "Характеристики",
    featKeyRu = "Название (рус.)", featKeyUz = "Название (узб.)", featVal = "Значение", addFeat = "Добавить",
    linksLbl = "Ссылки", logo = "Логотип", logoHint = "Квадрат, до 2 МБ — обрежем по центру",
    banner = "Баннер", bannerHint = "Широкий 4:1, до 5 МБ — обрежем по центру",
    pick = "Выбрать", replace = "Заменить", remove = "Убрать",
    created = "Проект создан и уже виден на сайте.", saved = "Сохранено",
    deleteProject = "Удалить проект",
    deleteWarn = { "Удалить проект «$it» со всеми новостями, отзывами и оформлением? Отменить нельзя." },
    design = "Оформление страницы", designHint = "Откроется на сайте — там все настройки блоков и цветов",
    chat = "Чат проекта", openPage = "Открыть страницу",
    news = "Новости", newNews = "Новая новость", newsEmpty = "Новостей пока нет.",
    ttitle = "Заголовок", body = "Текст", pinTop = "Закрепить сверху", photo = "Картинка",
    newsDel = { "Удалить новость «$it»?" }, pinned = "закреплена",
    reviews = "Отзывы", reviewsEmpty = "Отзывов пока нет.",
    reply = "Ответить", yourReply = "Ваш ответ", editReply = "Изменить ответ", delReply = "Убрать ответ",
    ratingOf = { a, b -> "$a из 5 · $b оценок" },
    bbBold = "Ж", bbItalic = "К", bbList = "Список", bbLink = "Ссылка",
    preview = "Как будет выглядеть",
    bbHint = "Можно жирный, курсив, списки и ссылки — кнопки ниже вставят разметку.",
)
/**
 * Uzbek set, built with the same named arguments as the Russian one, so every key must be filled
 * in both. ratingOf puts the scale first here: for a = 4 and b = 12 it yields "5 dan 4 · 12 baho",
 * while Russian gives "4 из 5 · 12 оценок".
 */
val PROJ_UZ = ProjS(
    title = "Loyihalar", create = "Loyiha yaratish", empty = "Hozircha loyihalar yo‘q.",
    max = { "Loyihalar soni: $it" }, hiddenAdmin = "Loyiha administratsiya tomonidan yashirilgan.",
    edit = "O‘zgartirish", save = "Saqlash", name = "Nomi", url = "Sayt yoki hamjamiyat manzili",
    country = "Mamlakat (2 harf)", games = "O‘yinlar", linkedServers = "Loyiha serverlari",
    linkedServersHint = "Monitoringdagi serverlaringiz — kamida bittasi", needMonitor = "Avval serverni monitoringga qo‘shing.",
    descRu = "Tavsif (ruscha)", descUz = "Tavsif (o‘zbekcha)", features = "Xususiyatlar",
    featKeyRu = "Nomi (rus.)", featKeyUz = "Nomi (o‘zb.)", featVal = "Qiymati", addFeat = "Qo‘shish",
    linksLbl = "Havolalar", logo = "Logotip", logoHint = "Kvadrat, 2 MB gacha — markazdan qirqamiz",
    banner = "Banner", bannerHint = "Keng 4:1, 5 MB gacha — markazdan qirqamiz",
    pick = "Tanlash", replace = "Almashtirish", remove = "Olib tashlash",
    created = "Loyiha yaratildi va saytda ko‘rinmoqda.", saved = "Saqlandi",
    deleteProject = "Loyihani o‘chirish",
    deleteWarn = { "«$it» loyihasi barcha yangiliklar, sharhlar va bezak bilan o‘chirilsinmi? Qaytarib bo‘lmaydi." },
    design = "Sahifa bezagi", designHint = "Saytda ochiladi — bloklar va ranglarning barcha sozlamalari o‘sha yerda",
    chat = "Loyiha chati", openPage = "Sahifani ochish",
    news = "Yangiliklar", newNews = "Yangi yangilik", newsEmpty = "Hozircha yangiliklar yo‘q.",
    ttitle = "Sarlavha", body = "Matn", pinTop = "Tepada mahkamlash", photo = "Rasm",
    newsDel = { "«$it» yangiligi o‘chirilsinmi?" }, pinned = "mahkamlangan",
    reviews = "Sharhlar", reviewsEmpty = "Hozircha sharhlar yo‘q.",
    reply = "Javob berish", yourReply = "Javobingiz", editReply = "Javobni o‘zgartirish", delReply = "Javobni olib tashlash",
    ratingOf = { a, b -> "5 dan $a · $b baho" },
    bbBold = "Q", bbItalic = "K", bbList = "Ro‘yxat", bbLink = "Havola",
    preview = "Qanday ko‘rinadi",
    bbHint = "Qalin, kursiv, ro‘yxat va havolalar mumkin — pastdagi tugmalar belgilashni qo‘yadi.",
)

/**
 * A static local never triggers recomposition-scoped tracking, so changing the provided value
 * recomposes the whole subtree under the provider; it fits a language switch that changes rarely.
 * Without a provider, readers fall back to the Russian strings.
 */
val LocalProj: ProvidableCompositionLocal<ProjS> = staticCompositionLocalOf { PROJ_RU }
/**
 * Only the exact code "uz" selects Uzbek; any other value, including an empty string or "UZ", gets
 * Russian, so Russian is the default for unknown languages.
 */
fun projFor(lang: String): ProjS = if (lang == "uz") PROJ_UZ else PROJ_RU
