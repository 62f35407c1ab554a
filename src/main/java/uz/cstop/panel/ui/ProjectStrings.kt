/*
 * Holds two full sets of text for the project screens, one Russian and one Uzbek, each built as a
 * ProjS value, and makes them available to Jetpack Compose. The host turns a language code into
 * one of the two sets with projFor and supplies it through LocalProj. Screens below that point
 * read LocalProj.current and take labels, hints and confirmation prompts from it. Plain entries
 * are used as they are, while the lambda entries are called with a count, a title or two ratings
 * to build the finished sentence. Both sets are created once, when the file is first used, and
 * shared by every screen that reads them.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Russian strings for the project screens. Entries like limit, deleteQ, newsDeleteQ and avg are
 * lambdas, so callers pass the count or title and get the finished sentence, and each language can
 * place the value where its grammar needs it.
 */
val PROJ_RU = ProjS(
    title = "Проекты", add = "Создать проект", empty = "Проектов пока нет.",
    limit = { "Можно проектов: $it" }, hidden = "Проект скрыт администрацией.",
    edit = "Изменить", save = "Сохранить", name = "Название", url = "Адрес сайта или сообщества",
    country = "Страна (2 буквы)", games = "Игры", servers = "Серверы проекта",
    serversHint = "Ваши серверы в мониторинге — хотя бы один", noServers = "Сначала добавьте сервер в мониторинг.",
    descRu = "Описание (русский)", descUz = "Описание (узбекский)", attrs = "Характеристики",
    attrLabelRu = "Название (рус.)", attrLabelUz = "Название (узб.)", attrValue = "Значение", addAttr = "Добавить",
    links = "Ссылки", logo = "Логотип", logoHint = "Квадрат, до 2 МБ — обрежем по центру",
    banner = "Баннер", bannerHint = "Широкий 4:1, до 5 МБ — обрежем по центру",
    pick = "Выбрать", change = "Заменить", remove = "Убрать",
    created = "Проект создан и уже виден на сайте.", saved = "Сохранено",
    delete = "Удалить проект",
    deleteQ = { "Удалить проект «$it» со всеми новостями, отзывами и оформлением? Отменить нельзя." },
    design = "Оформление страницы", designHint = "Откроется на сайте — там все настройки блоков и цветов",
    chat = "Чат проекта", openPage = "Открыть страницу",
    news = "Новости", newsAdd = "Новая новость", newsEmpty = "Новостей пока нет.",
    newsTitle = "Заголовок", newsBody = "Текст", pinned = "Закрепить сверху", image = "Картинка",
    newsDeleteQ = { "Удалить новость «$it»?" }, pinnedTag = "закреплена",
    reviews = "Отзывы", reviewsEmpty = "Отзывов пока нет.",
    reply = "Ответить", yourReply = "Ваш ответ", replyEdit = "Изменить ответ", replyDelete = "Убрать ответ",
    avg = { a, b -> "$a из 5 · $b оценок" },
    bold = "Ж", italic = "К", list = "Список", link = "Ссылка",
    preview = "Как будет выглядеть",
    htmlHint = "Можно жирный, курсив, списки и ссылки — кнопки ниже вставят разметку.",
)
/**
 * Uzbek set, built with the same named arguments as the Russian one, so every key must be filled
 * in both. avg puts the scale first here: for a = 4 and b = 12 it yields "5 dan 4 · 12 baho",
 * while Russian gives "4 из 5 · 12 оценок".
 */
val PROJ_UZ = ProjS(
    title = "Loyihalar", add = "Loyiha yaratish", empty = "Hozircha loyihalar yo‘q.",
    limit = { "Loyihalar soni: $it" }, hidden = "Loyiha administratsiya tomonidan yashirilgan.",
    edit = "O‘zgartirish", save = "Saqlash", name = "Nomi", url = "Sayt yoki hamjamiyat manzili",
    country = "Mamlakat (2 harf)", games = "O‘yinlar", servers = "Loyiha serverlari",
    serversHint = "Monitoringdagi serverlaringiz — kamida bittasi", noServers = "Avval serverni monitoringga qo‘shing.",
    descRu = "Tavsif (ruscha)", descUz = "Tavsif (o‘zbekcha)", attrs = "Xususiyatlar",
    attrLabelRu = "Nomi (rus.)", attrLabelUz = "Nomi (o‘zb.)", attrValue = "Qiymati", addAttr = "Qo‘shish",
    links = "Havolalar", logo = "Logotip", logoHint = "Kvadrat, 2 MB gacha — markazdan qirqamiz",
    banner = "Banner", bannerHint = "Keng 4:1, 5 MB gacha — markazdan qirqamiz",
    pick = "Tanlash", change = "Almashtirish", remove = "Olib tashlash",
    created = "Loyiha yaratildi va saytda ko‘rinmoqda.", saved = "Saqlandi",
    delete = "Loyihani o‘chirish",
    deleteQ = { "«$it» loyihasi barcha yangiliklar, sharhlar va bezak bilan o‘chirilsinmi? Qaytarib bo‘lmaydi." },
    design = "Sahifa bezagi", designHint = "Saytda ochiladi — bloklar va ranglarning barcha sozlamalari o‘sha yerda",
    chat = "Loyiha chati", openPage = "Sahifani ochish",
    news = "Yangiliklar", newsAdd = "Yangi yangilik", newsEmpty = "Hozircha yangiliklar yo‘q.",
    newsTitle = "Sarlavha", newsBody = "Matn", pinned = "Tepada mahkamlash", image = "Rasm",
    newsDeleteQ = { "«$it» yangiligi o‘chirilsinmi?" }, pinnedTag = "mahkamlangan",
    reviews = "Sharhlar", reviewsEmpty = "Hozircha sharhlar yo‘q.",
    reply = "Javob berish", yourReply = "Javobingiz", replyEdit = "Javobni o‘zgartirish", replyDelete = "Javobni olib tashlash",
    avg = { a, b -> "5 dan $a · $b baho" },
    bold = "Q", italic = "K", list = "Ro‘yxat", link = "Havola",
    preview = "Qanday ko‘rinadi",
    htmlHint = "Qalin, kursiv, ro‘yxat va havolalar mumkin — pastdagi tugmalar belgilashni qo‘yadi.",
)

/**
 * A static composition local does not track who reads it, so supplying a new set recomposes
 * everything beneath the provider. That cost is acceptable because the language changes seldom and
 * reads happen on almost every screen. Any composable outside a CompositionLocalProvider for this
 * key gets PROJ_RU, so Russian is the default wherever no set has been supplied. Providing PROJ_UZ
 * higher up in the tree switches the whole subtree to Uzbek text at once.
 */
val LocalProj: ProvidableCompositionLocal<ProjS> = staticCompositionLocalOf { PROJ_RU }
/**
 * Only the exact lowercase code "uz" selects the Uzbek set. Any other value falls back to Russian,
 * including "UZ" and "uz-UZ", because the match is a plain equality check and does no trimming or
 * case folding. The result is one of the two shared instances, so calling this repeatedly creates
 * no new objects.
 */
fun projFor(lang: String): ProjS = if (lang == "uz") PROJ_UZ else PROJ_RU
