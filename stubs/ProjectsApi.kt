// Stand-in API, projects part (API.md §8): the owner's project pages in the site's catalogue, with
// the form's choices, the logo and banner, news and the players' reviews. The images that the app
// uploads are kept and served back from here; reviews are written by players on the site, which is
// not rebuilt, so the demo account's project comes with a few.
package stubs

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/**
 * Keeps each account's catalogue projects in memory and serves their routes: `projects` narrows to
 * the caller's own projects by owner identity, resolves the id in the second path segment, and
 * refuses creation once the owner has `limit` (2). `saveProject` and `saveNews` parse the
 * multipart body with `form`, gather every field error into one map, and return it before
 * assigning anything, so a rejected request leaves the item unchanged. Only after that does the
 * `saved` callback add a new item or build the reply. An uploaded image must be JPEG or PNG and
 * decode before its size limits are checked. `keep` stores it under a fresh path, and
 * `projectImage` serves that path back on GET. A remove flag is applied before a new image, so a
 * request carrying both keeps the new file, and projects, news and image paths all draw their
 * numbers from the shared `st.nextId`.
 */
internal class ProjectImage(val bytes: ByteArray, val mime: String)

internal class ProjectNews(val id: Long, var title: String, var body: String, var pinned: Boolean, var image: String, val createdAt: Long) {
    fun json() = mapOf("id" to id, "title" to title, "body" to body, "pinned" to pinned, "image_url" to image, "created_at" to createdAt)
}

internal class ProjectReview(val id: Long, val author: String, val rating: Int, val text: String, val createdAt: Long) {
    var reply = ""
    var replyAt: Long? = null

    fun json() = mapOf("id" to id, "author" to author, "rating" to rating, "text" to text, "reply" to reply,
        "reply_at" to replyAt, "created_at" to createdAt)
}

internal class Project(val id: Long, val owner: Account) {
    var title = ""
    var url = ""
    var country = ""
    var descriptionRu = ""
    var descriptionUz = ""
    var gameIds = listOf<Long>()
    var serverIds = listOf<Long>()
    var attributes = listOf<Map<String, String>>()
    var links = mapOf<String, String>()
    var logo = ""
    var banner = ""
    var updatedAt = now()
    val news = mutableListOf<ProjectNews>()
    val reviews = mutableListOf<ProjectReview>()

    fun json() = mapOf(
        "id" to id, "slug" to "project-$id", "title" to title, "url" to url, "country" to country, "status" to 1,
        "logo_url" to logo, "banner_url" to banner, "updated_at" to updatedAt,
        "description_ru" to descriptionRu, "description_uz" to descriptionUz, "game_ids" to gameIds,
        "server_ids" to serverIds, "attributes" to attributes, "links" to links,
        "link_urls" to links.mapValues { (_, v) -> if (v.startsWith("http")) v else "https://$v" },
    )
}

/** The projects of every account, the choices of the form, and the uploaded images by path. */
internal class Projects(st: State) {
    val limit = 2
    val games = listOf(1L to "Counter-Strike 1.6", 2L to "Counter-Strike: Source", 3L to "Counter-Strike 2")
    val linkTypes = listOf("telegram" to "Telegram", "discord" to "Discord", "vk" to "VK")
    // The account's servers in monitoring, which a project lists.
    val servers = listOf(101L to "CS-TOP Public #1", 102L to "CS-TOP AWP only")
    val items = mutableListOf<Project>()
    val images = HashMap<String, ProjectImage>()

    init {
        items += Project(st.nextId++, st.accounts.first()).apply {
            title = "CS-TOP Community"; url = "https://cs-top.example"; country = "UZ"
            descriptionRu = "Паблики и турниры для игроков из Ташкента."; gameIds = listOf(1L); serverIds = listOf(101L)
            attributes = listOf(mapOf("label_ru" to "Основан", "label_uz" to "Tashkil etilgan", "value" to "2019"))
            links = mapOf("telegram" to "t.me/cstop_community")
            news += ProjectNews(st.nextId++, "Открытие сезона", "<p>Новый сезон: <b>турнир 5×5</b> каждую субботу.</p>", true, "", now() - 86400)
            reviews += ProjectReview(st.nextId++, "Akmal", 5, "Лучший паблик, пинг 5 мс.", now() - 7200).apply { reply = "Спасибо!"; replyAt = now() - 3600 }
            reviews += ProjectReview(st.nextId++, "Dima", 4, "Хорошие карты, но вечером мало админов.", now() - 1800)
        }
    }
}

/** One part of a multipart/form-data body. */
internal class FormPart(val name: String, val file: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes)
}

internal fun Req.form(): List<FormPart> {
    val boundary = header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyList()
    val reader = MultipartReader(Buffer().write(body), boundary)
    return generateSequence { reader.nextPart() }.map { p ->
        val disposition = p.headers["Content-Disposition"].orEmpty()
        fun param(k: String) = Regex("""$k="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        FormPart(param("name").orEmpty(), param("filename"), p.headers["Content-Type"], p.body.readByteArray())
    }.toList()
}

/** GET of an uploaded image, by the path of the URL that the project or news item gives. */
internal fun projectImage(r: Req, st: State): Reply? =
    st.projects.images[r.path]?.takeIf { r.method == "GET" }?.let { Reply(200, it.bytes, it.mime) }

/** The projects routes for a signed-in request, or null when the path is not one of them. */
internal fun projects(r: Req, st: State): Reply? {
    if (r.parts[0] != "projects") return null
    val ps = st.projects
    val mine = ps.items.filter { it.owner === r.session.account }
    val p = r.parts.getOrNull(1)?.toLongOrNull()?.let { id -> mine.find { it.id == id } }
    val done = { id: Long?, created: Boolean, ru: String, uz: String -> ok(mapOf("id" to id, "created" to created, "message" to r.t(ru, uz))) }
    return when {
        r.on("GET", "projects") -> ok(mapOf("limit" to ps.limit, "can_add" to (mine.size < ps.limit), "items" to mine.map { it.json() }))
        r.on("GET", "projects/form") -> ok(mapOf(
            "games" to ps.games.map { (id, name) -> mapOf("id" to id, "name" to name) },
            "servers" to ps.servers.map { (id, name) -> mapOf("id" to id, "name" to name) },
            "link_types" to ps.linkTypes.map { (slug, label) -> mapOf("slug" to slug, "label" to label, "placeholder" to "$slug.example/…") },
        ))
        r.on("POST", "projects") ->
            if (mine.size >= ps.limit) fail(403, "limit", r.t("Достигнут лимит проектов", "Loyihalar chegarasiga yetildi"))
            else saveProject(r, st, Project(st.nextId++, r.session.account)) {
                ps.items += it; done(it.id, true, "Проект создан", "Loyiha yaratildi")
            }
        p == null -> r.notFound()
        r.on("GET", "projects/*") -> ok(p.json())
        r.on("POST", "projects/*") -> saveProject(r, st, p) { done(p.id, false, "Сохранено", "Saqlandi") }
        r.on("POST", "projects/*/delete") -> {
            ps.items -= p
            done(p.id, false, "Проект удалён", "Loyiha o‘chirildi")
        }
        r.on("GET", "projects/*/news") -> ok(p.news.sortedWith(compareBy({ !it.pinned }, { -it.createdAt })).map { it.json() })
        r.on("POST", "projects/*/news") -> saveNews(r, st, ProjectNews(st.nextId++, "", "", false, "", now())) {
            p.news += it; done(it.id, true, "Новость опубликована", "Yangilik e’lon qilindi")
        }
        r.on("POST", "projects/*/news/*") -> {
            val n = p.news.find { it.id == r.parts[3].toLongOrNull() } ?: return r.notFound()
            saveNews(r, st, n) { done(n.id, false, "Сохранено", "Saqlandi") }
        }
        r.on("POST", "projects/*/news/*/delete") -> {
            if (!p.news.removeIf { it.id == r.parts[3].toLongOrNull() }) return r.notFound()
            done(null, false, "Новость удалена", "Yangilik o‘chirildi")
        }
        r.on("GET", "projects/*/reviews") -> ok(mapOf(
            "reviews" to p.reviews.sortedByDescending { it.createdAt }.map { it.json() },
            "distribution" to (1..5).associate { k -> "$k" to p.reviews.count { it.rating == k } },
        ))
        r.on("POST", "projects/*/reviews/*/reply") -> {
            val v = p.reviews.find { it.id == r.parts[3].toLongOrNull() } ?: return r.notFound()
            if (r.str("reply").isBlank()) return r.invalid(mapOf("reply" to r.t("Напишите ответ", "Javob yozing")))
            v.reply = r.str("reply").trim()
            v.replyAt = now()
            done(v.id, false, "Ответ опубликован", "Javob e’lon qilindi")
        }
        else -> r.notFound()
    }
}

/**
 * Checks an uploaded image: a JPEG or PNG that decodes, within [maxW]×[maxH] and [maxBytes]; gives
 * the field's error, or null when it is fine.
 */
private fun imageError(r: Req, part: FormPart, maxW: Int, maxH: Int, maxBytes: Int): String? {
    val img = runCatching { ImageIO.read(ByteArrayInputStream(part.bytes)) }.getOrNull()
    return when {
        part.type !in listOf("image/jpeg", "image/png") || img == null -> r.t("Нужна картинка JPEG или PNG", "JPEG yoki PNG rasm kerak")
        img.width > maxW || img.height > maxH -> r.t("Не больше $maxW×$maxH", "$maxW×$maxH dan oshmasin")
        part.bytes.size > maxBytes -> r.t("Файл слишком большой", "Fayl juda katta")
        else -> null
    }
}

/** Keeps [part]'s image under a new path (so a changed image gets a new URL) and gives its URL. */
private fun keep(st: State, part: FormPart): String {
    val path = "/media/projects/${st.nextId++}.${if (part.type == "image/png") "png" else "jpg"}"
    st.projects.images[path] = ProjectImage(part.bytes, part.type!!)
    return StandIn.self + path
}

private fun saveProject(r: Req, st: State, p: Project, saved: (Project) -> Reply): Reply {
    val f = r.form()
    val one = { k: String -> f.firstOrNull { it.name == k }?.text?.trim().orEmpty() }
    val many = { k: String -> f.filter { it.name == k }.map { it.text.trim() } }
    val ps = st.projects
    val games = many("game_ids[]").mapNotNull { it.toLongOrNull() }
    val servers = many("server_ids[]").mapNotNull { it.toLongOrNull() }
    val logo = f.firstOrNull { it.name == "logo" }
    val banner = f.firstOrNull { it.name == "banner" }
    val errors = buildMap {
        if (one("title").length < 3) put("title", r.t("Название — от 3 символов", "Nomi kamida 3 belgi"))
        if (one("url").isNotEmpty() && !Regex("https?://[^\\s/]+\\.[^\\s]+").matches(one("url")))
            put("url", r.t("Адрес начинается с http:// или https://", "Manzil http:// yoki https:// bilan boshlanadi"))
        if (!Regex("[A-Za-z]{2}").matches(one("country_code"))) put("country_code", r.t("Код страны из 2 букв", "2 harfli mamlakat kodi"))
        if (games.any { id -> ps.games.none { it.first == id } }) put("game_ids", r.t("Нет такой игры", "Bunday o‘yin yo‘q"))
        if (servers.isEmpty() || servers.any { id -> ps.servers.none { it.first == id } })
            put("server_ids", r.t("Выберите хотя бы один свой сервер", "Kamida bitta serveringizni tanlang"))
        logo?.let { imageError(r, it, 512, 512, 2_000_000) }?.let { put("logo", it) }
        banner?.let { imageError(r, it, 1600, 400, 5_000_000) }?.let { put("banner", it) }
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    p.title = one("title"); p.url = one("url"); p.country = one("country_code").uppercase()
    p.descriptionRu = one("description_ru"); p.descriptionUz = one("description_uz")
    p.gameIds = games; p.serverIds = servers
    val labelsUz = many("attr_label_uz[]")
    val values = many("attr_value[]")
    p.attributes = many("attr_label_ru[]").mapIndexed { i, ru ->
        mapOf("label_ru" to ru, "label_uz" to labelsUz.getOrElse(i) { "" }, "value" to values.getOrElse(i) { "" })
    }.filter { it.values.any(String::isNotBlank) }
    p.links = f.mapNotNull { part -> Regex("links\\[(.+)]").matchEntire(part.name)?.let { it.groupValues[1] to part.text.trim() } }
        .filter { (type, v) -> v.isNotEmpty() && ps.linkTypes.any { it.first == type } }.toMap()
    if (one("remove_logo") == "1") p.logo = ""
    if (one("remove_banner") == "1") p.banner = ""
    logo?.let { p.logo = keep(st, it) }
    banner?.let { p.banner = keep(st, it) }
    p.updatedAt = now()
    return saved(p)
}

private fun saveNews(r: Req, st: State, n: ProjectNews, saved: (ProjectNews) -> Reply): Reply {
    val f = r.form()
    val one = { k: String -> f.firstOrNull { it.name == k }?.text?.trim().orEmpty() }
    val image = f.firstOrNull { it.name == "image" }
    val errors = buildMap {
        if (one("title").isEmpty()) put("title", r.t("Укажите заголовок", "Sarlavhani kiriting"))
        if (one("body").isEmpty()) put("body", r.t("Напишите текст", "Matnni yozing"))
        image?.let { imageError(r, it, 1600, 1600, 5_000_000) }?.let { put("image", it) }
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    n.title = one("title"); n.body = one("body"); n.pinned = one("pinned") == "1"
    if (one("remove_image") == "1") n.image = ""
    image?.let { n.image = keep(st, it) }
    return saved(n)
}
