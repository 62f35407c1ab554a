/*
 * Builds the owner's project screens: the list, a project's card, its edit form, its news with an
 * HTML editor, and its reviews with replies. Each screen reads its own view model's data, error
 * and busy flows and picks an error box, a loading placeholder or content, with the error box only
 * while nothing has loaded. View models tied to one project are created under a key that includes
 * its id. One-off failures and messages travel as nullable MutableStateFlows that ShowOnce shows
 * in a snackbar and resets to null. The list and card reload on every resume through OnEachResume.
 * Form input lives in remembered locals and reaches the view model only when save is pressed.
 * Validation errors come back as maps keyed by API field name.
 */
package uz.cstop.panel.ui

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.ImageUpload
import uz.cstop.panel.data.News
import uz.cstop.panel.data.Project
import uz.cstop.panel.data.ProjectAttr
import uz.cstop.panel.data.ProjectDraft
import uz.cstop.panel.data.ProjectForm
import uz.cstop.panel.data.Review

// The owner's projects: the list, a project's card, its form, its news and its reviews.

/** My projects, how many I may have, and the add button while I may add one. */
@Composable
fun ProjectsScreen(onBack: () -> Unit, onAdd: () -> Unit, onOpen: (Long) -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val look = LocalLook.current
    val vm: ProjectsVM = viewModel()
    val data by vm.data.collectAsState()
    val err by vm.error.collectAsState()
    // Reloading on every resume makes a project added, edited or deleted on another screen show up
    // on return.
    OnEachResume { vm.load() }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(onBack = onBack)
        val d = data
        when {
            // The error box replaces the list only while nothing has loaded; once data is there, a
            // later error keeps the list.
            d == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
            d == null -> SkServers()
            else -> Scrolling {
                // The empty state offers the add button only when adding is allowed; a null label
                // leaves it without one.
                if (d.items.isEmpty()) EmptyState(R.drawable.ill_projects, look.emptyProjects, look.emptyProjectsText,
                    if (d.canAdd) p.add else null, Icons.Default.Add, onAdd)
                else SectionHero(p.title, look.projectsSub, R.drawable.ill_projects, d.items.size.toString(),
                    look.projects(d.items.size).substringBefore(':')) {
                    if (d.canAdd) Btn(p.add, icon = Icons.Default.Add, modifier = Modifier.fillMaxWidth(), onClick = onAdd)
                }
                // The limit line is shown under the hero or the empty state in both cases.
                Text(p.limit(d.limit), color = P.muted, style = Ds.caption)
                d.items.forEach { pr ->
                    CsCard(onClick = { onOpen(pr.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Ds.s3)) {
                            NetImage(pr.logoUrl, Modifier.size(48.dp).clip(Ds.rIcon))
                            Column(Modifier.weight(1f)) {
                                Text(pr.title, color = P.ink, style = Ds.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A project with a blank url shows just its title.
                                if (pr.url.isNotBlank()) Text(pr.url, color = P.muted, style = Ds.caption, maxLines = 1)
                            }
                        }
                        // Any status other than 1 marks the project as hidden.
                        if (pr.status != 1) Text(p.hidden, color = P.warn, style = Ds.caption)
                    }
                }
            }
        }
    }
}

/** A project's card: what the site shows of it, its news, reviews and pages on the site, and its deletion. */
@Composable
fun ProjectScreen(pid: Long, onBack: () -> Unit, onEdit: () -> Unit, onNews: () -> Unit, onReviews: () -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val ctx = LocalContext.current
    val lang by App.instance.session.lang.collectAsState()
    // The key holds the project id, so each project gets its own view model, and the factory runs
    // only when none exists under that key.
    val vm: ProjectVM = viewModel(key = "project-$pid") { ProjectVM(pid) }
    val card by vm.card.collectAsState()
    val err by vm.error.collectAsState()
    val snack = remember { SnackbarHostState() }
    var confirm by remember { mutableStateOf(false) }
    OnEachResume { vm.load() }
    // Failures of actions such as deletion show in the snackbar while the card stays on screen.
    ShowOnce(vm.fail, snack) { errorText(it, s) }
    // Turns a site path into a link through the view model and opens it inside the app.
    val site = { to: String -> vm.openOnSite(to) { openInApp(ctx, it) } }
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            // The title stays empty until the card has loaded.
            TopBar(card?.title.orEmpty(), onBack)
            val c = card
            when {
                c == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
                c == null -> Loading()
                else -> Scrolling {
                    // The banner is drawn at a 4:1 ratio across the full width, and only when it
                    // has a url.
                    if (c.bannerUrl.isNotBlank()) NetImage(c.bannerUrl, Modifier.fillMaxWidth().aspectRatio(4f).clip(Ds.rCard))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Ds.s3)) {
                        NetImage(c.logoUrl, Modifier.size(64.dp).clip(Ds.rControl))
                        Column(Modifier.weight(1f)) {
                            Text(c.title, color = P.ink, style = Ds.h2)
                            // Url and country are joined with a dot, and blank parts are skipped.
                            Text(listOf(c.url, c.country).filter { it.isNotBlank() }.joinToString(" · "), color = P.muted, style = Ds.caption)
                        }
                    }
                    if (c.status != 1) Text(p.hidden, color = P.warn, style = Ds.body)
                    // Uzbek picks the Uzbek text and falls back to Russian when it is blank. Every
                    // other language picks Russian and falls back to Uzbek. A project with both
                    // blank shows no description.
                    val desc = if (lang == "uz") c.descriptionUz.ifBlank { c.descriptionRu } else c.descriptionRu.ifBlank { c.descriptionUz }
                    if (desc.isNotBlank()) Text(desc, color = P.ink, style = Ds.body)
                    if (c.attributes.isNotEmpty()) {
                        SectionHeader(p.attrs)
                        Group {
                            // Only the first attribute row is flagged as first.
                            c.attributes.forEachIndexed { i, a ->
                                GroupRow(null, a.value, if (lang == "uz") a.labelUz else a.labelRu, first = i == 0)
                            }
                        }
                    }
                    if (c.linkUrls.isNotEmpty()) {
                        SectionHeader(p.links)
                        Group {
                            // Each link entry is split into its type, shown as the title, and its
                            // url, which opens outside the app.
                            c.linkUrls.entries.forEachIndexed { i, (type, url) ->
                                GroupRow(Icons.Default.Link, type, url, first = i == 0, onClick = { openExternal(ctx, url) })
                            }
                        }
                    }
                    Group {
                        GroupRow(Icons.Default.Edit, p.edit, first = true, onClick = onEdit)
                        GroupRow(Icons.Default.Newspaper, p.news, onClick = onNews)
                        GroupRow(Icons.Default.Star, p.reviews, onClick = onReviews)
                    }
                    Group {
                        // The public page is addressed by slug, the cabinet pages below by numeric
                        // id.
                        GroupRow(Icons.AutoMirrored.Filled.OpenInNew, p.openPage, first = true, onClick = { site("/projects/${c.slug}") })
                        GroupRow(Icons.Default.Palette, p.design, p.designHint, onClick = { site("/cabinet/projects/${c.id}/design") })
                        GroupRow(Icons.AutoMirrored.Filled.Chat, p.chat, onClick = { site("/cabinet/projects/${c.id}/chat") })
                    }
                    Btn(p.delete, BtnKind.Danger, Icons.Default.Delete, Modifier.fillMaxWidth()) { confirm = true }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
    // The dialog title names the project, or is built with an empty name if the card is not there.
    if (confirm) ConfirmDialog(p.deleteQ(card?.title.orEmpty()), p.delete, danger = true, onConfirm = {
        vm.delete {
            // A Toast is used here instead of the snackbar because onBack then removes this screen
            // together with its snackbar host; a blank or null message shows nothing.
            vm.message.value?.takeIf { it.isNotBlank() }?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
            onBack()
        }
    }, onDismiss = { confirm = false })
}

/** A new project's form ([id] null) or a project's; [onDone] gets the saved project's id. */
@Composable
fun ProjectEditScreen(id: Long?, onBack: () -> Unit, onDone: (Long) -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val ctx = LocalContext.current
    // A new project's view model is keyed with a null id, so it is kept apart from every existing
    // project's form.
    val vm: ProjectEditVM = viewModel(key = "project-edit-$id") { ProjectEditVM(id) }
    val form by vm.form.collectAsState()
    val card by vm.card.collectAsState()
    val err by vm.error.collectAsState()
    val done by vm.done.collectAsState()
    val snack = remember { SnackbarHostState() }
    ShowOnce(vm.fail, snack) { errorText(it, s) }
    LaunchedEffect(done) {
        // done holds the saved project's id and the server's message; a null value ends the effect
        // at once.
        val (saved, message) = done ?: return@LaunchedEffect
        // Clearing done restarts this effect with a null key, which returns early, so the toast
        // and onDone run once per save.
        vm.done.value = null
        // A blank server message falls back to "created" for a new project and "saved" for an
        // existing one.
        Toast.makeText(ctx, message.ifBlank { if (id == null) p.created else p.saved }, Toast.LENGTH_SHORT).show()
        onDone(saved)
    }
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(if (id == null) p.add else p.edit, onBack)
            val f = form
            val c = card
            when {
                (f == null || id != null && c == null) && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
                f == null || id != null && c == null -> Loading()
                else -> ProjectFields(vm, f, c, snack)
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Collects the form's input in remembered state, seeded once from card c, or empty for a new
 * project, and builds a ProjectDraft on save. Because the state has no keys, later changes of c do
 * not reset what the user typed.
 */
@Composable
private fun ProjectFields(vm: ProjectEditVM, form: ProjectForm, c: Project?, snack: SnackbarHostState) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy by vm.busy.collectAsState()
    val fields by vm.fields.collectAsState()
    var title by remember { mutableStateOf(c?.title.orEmpty()) }
    var url by remember { mutableStateOf(c?.url.orEmpty()) }
    var country by remember { mutableStateOf(c?.country.orEmpty()) }
    var descRu by remember { mutableStateOf(c?.descriptionRu.orEmpty()) }
    var descUz by remember { mutableStateOf(c?.descriptionUz.orEmpty()) }
    // Game, server and attribute lists and the link map are snapshot collections, so adding or
    // removing items redraws the rows.
    val games = remember { mutableStateListOf<Long>().apply { addAll(c?.gameIds.orEmpty()) } }
    val servers = remember { mutableStateListOf<Long>().apply { addAll(c?.serverIds.orEmpty()) } }
    val attrs = remember { mutableStateListOf<ProjectAttr>().apply { addAll(c?.attributes.orEmpty()) } }
    val links = remember { mutableStateMapOf<String, String>().apply { putAll(c?.links.orEmpty()) } }
    // A staged upload replaces the current image on save; the remove flag asks the server to drop
    // it. Picking a new image and pressing remove change both.
    val logo = remember { mutableStateOf<ImageUpload?>(null) }
    val removeLogo = remember { mutableStateOf(false) }
    val banner = remember { mutableStateOf<ImageUpload?>(null) }
    val removeBanner = remember { mutableStateOf(false) }
    // The one picker serves both images, so this records which slot the next result fills; it is
    // set just before each launch.
    var picking by remember { mutableStateOf("logo") }
    // A null uri means the picker was cancelled, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickProjectImage(picking, ctx, uri, snack, s, logo, removeLogo, banner, removeBanner) }
    }
    Scrolling {
        ProjField(title, { title = it }, p.name, fields["title"])
        ProjField(url, { url = it }, p.url, fields["url"])
        // Country input is cut to two characters and uppercased, e.g. "uzb" becomes "UZ".
        ProjField(country, { country = it.take(2).uppercase() }, p.country, fields["country_code"])
        // Once removal is flagged, the current logo url turns into an empty string, so only a
        // staged image or nothing is shown; the logo is square.
        ImagePick(p.logo, p.logoHint, logo.value, c?.logoUrl.takeUnless { removeLogo.value }.orEmpty(), 1f, fields["logo"],
            { picking = "logo"; picker.launch("image/*") }) { logo.value = null; removeLogo.value = true }
        ImagePick(p.banner, p.bannerHint, banner.value, c?.bannerUrl.takeUnless { removeBanner.value }.orEmpty(), 4f, fields["banner"],
            { picking = "banner"; picker.launch("image/*") }) { banner.value = null; removeBanner.value = true }
        ProjField(descRu, { descRu = it }, p.descRu, fields["description_ru"], single = false)
        ProjField(descUz, { descUz = it }, p.descUz, fields["description_uz"], single = false)
        SectionHeader(p.games)
        // Ticking adds the game's id and unticking removes it; the ids are sent in the order they
        // were ticked.
        form.games.forEach { g -> CheckRow(g.name, g.id in games) { on -> if (on) games += g.id else games -= g.id } }
        FieldError(fields["game_ids"])
        SectionHeader(p.servers)
        Text(if (form.servers.isEmpty()) p.noServers else p.serversHint, color = P.muted, style = Ds.caption)
        form.servers.forEach { sv -> CheckRow(sv.name, sv.id in servers) { on -> if (on) servers += sv.id else servers -= sv.id } }
        FieldError(fields["server_ids"])
        // The add action on the header appends an empty attribute row.
        SectionHeader(p.attrs, p.addAttr) { attrs += ProjectAttr() }
        attrs.forEachIndexed { i, a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Each edit replaces the element at its index with a changed copy, since the
                    // state list only notices replaced elements, not changes inside one.
                    ProjField(a.labelRu, { attrs[i] = a.copy(labelRu = it) }, p.attrLabelRu)
                    ProjField(a.labelUz, { attrs[i] = a.copy(labelUz = it) }, p.attrLabelUz)
                    ProjField(a.value, { attrs[i] = a.copy(value = it) }, p.attrValue)
                }
                // Removal is by index, so later rows move up one place.
                IconButton({ attrs.removeAt(i) }) { Icon(Icons.Default.Close, p.remove, tint = P.muted) }
            }
        }
        if (form.linkTypes.isNotEmpty()) SectionHeader(p.links)
        // Links are keyed by link type slug; a type never typed into stays out of the map, while a
        // cleared one is kept as an empty string.
        form.linkTypes.forEach { lt -> ProjField(links[lt.slug].orEmpty(), { links[lt.slug] = it }, lt.label, placeholder = lt.placeholder) }
        Btn(p.save, modifier = Modifier.fillMaxWidth(), busy = busy) {
            // Text fields are trimmed, and the snapshot collections are copied into plain lists
            // and a map before they go into the draft.
            vm.save(ProjectDraft(title.trim(), url.trim(), country.trim(), descRu.trim(), descUz.trim(), games.toList(),
                servers.toList(), attrs.toList(), links.toMap(), logo.value, banner.value, removeLogo.value, removeBanner.value))
        }
    }
}

/** A project's news, newest first under the pinned; a tap opens one in the editor. */
@Composable
fun NewsScreen(pid: Long, onBack: () -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val look = LocalLook.current
    val vm: NewsVM = viewModel(key = "news-$pid") { NewsVM(pid) }
    val items by vm.items.collectAsState()
    val err by vm.error.collectAsState()
    val snack = remember { SnackbarHostState() }
    // A News() value opens the editor for a new item, whose id is 0; an existing item opens it for
    // editing.
    var editing by remember { mutableStateOf<News?>(null) }
    var deleting by remember { mutableStateOf<News?>(null) }
    // News loads once per entry into composition, not on every resume as the project screens do.
    LaunchedEffect(Unit) { vm.load() }
    ShowOnce(vm.fail, snack) { errorText(it, s) }
    // Server messages such as "saved" are shown as they come, with no mapping.
    ShowOnce(vm.message, snack) { it }
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(p.news, onBack) { IconButton({ editing = News() }) { Icon(Icons.Default.Add, p.newsAdd, tint = P.acc) } }
            val list = items
            when {
                list == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
                list == null -> SkEvents()
                else -> Scrolling {
                    // The empty state's button opens the same new-item editor as the top bar's add
                    // button.
                    if (list.isEmpty()) EmptyState(R.drawable.ill_news, look.emptyNews, look.emptyNewsText, p.newsAdd, Icons.Default.Add) { editing = News() }
                    list.forEach { n ->
                        CsCard(onClick = { editing = n }) {
                            if (n.imageUrl.isNotBlank()) NetImage(n.imageUrl, Modifier.fillMaxWidth().height(140.dp).clip(Ds.rControl))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(n.title, Modifier.weight(1f), color = P.ink, style = Ds.title)
                                if (n.pinned) Tag(p.pinnedTag)
                            }
                            Text(fmtDateTime(n.createdAt), color = P.muted, style = Ds.caption)
                            // The body is shown as rendered HTML and cut to six lines.
                            Text(AnnotatedString.fromHtml(n.body), color = P.ink, style = Ds.body, maxLines = 6, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
    // Delete in the editor closes it first and then asks for confirmation of the same item.
    editing?.let { n -> NewsSheet(vm, n, { editing = null }) { editing = null; deleting = n } }
    deleting?.let { n ->
        ConfirmDialog(p.newsDeleteQ(n.title), LocalSec2.current.delete, danger = true, onConfirm = { vm.delete(n) }, onDismiss = { deleting = null })
    }
}

/** Puts [open] and [close] around the selection, or at the cursor with the cursor between them. */
private fun TextFieldValue.wrap(open: String, close: String): TextFieldValue {
    // selection.min and selection.max order the ends, so a selection made backwards wraps the same
    // way.
    val a = selection.min
    val b = selection.max
    val t = text.substring(0, a) + open + text.substring(a, b) + close + text.substring(b)
    // For "hello" with "el" selected, bold gives "h<b>el</b>lo" with the selection covering
    // "<b>el</b>"; with only the cursor at 2, the tags go in there and the cursor lands at 5,
    // between them.
    return TextFieldValue(t, if (a == b) TextRange(a + open.length) else TextRange(a, b + open.length + close.length))
}

/** The editor of news item [n] (id 0: a new one): title, HTML body with its toolbar and preview, pinned, image. */
@Composable
private fun NewsSheet(vm: NewsVM, n: News, onClose: () -> Unit, onDelete: () -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy by vm.busy.collectAsState()
    val fields by vm.fields.collectAsState()
    var title by remember { mutableStateOf(n.title) }
    // The body is a TextFieldValue, not a plain string, so the toolbar can read and set the
    // selection.
    var body by remember { mutableStateOf(TextFieldValue(n.body)) }
    var pinned by remember { mutableStateOf(n.pinned) }
    var preview by remember { mutableStateOf(false) }
    val image = remember { mutableStateOf<ImageUpload?>(null) }
    val removeImage = remember { mutableStateOf(false) }
    // A local error from picking the image, such as an unreadable file; it takes precedence over
    // the server's image error.
    val pickError = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickNewsImage(ctx, uri, s, image, removeImage, pickError) }
    }
    // Errors of an earlier attempt belong to that one.
    LaunchedEffect(Unit) { vm.fields.value = emptyMap() }
    // Save is enabled only with a non-blank title and body and while no save runs; id 0 is sent as
    // null, so the view model creates a new item.
    Sheet(if (n.id == 0L) p.newsAdd else p.edit, p.save, title.isNotBlank() && body.text.isNotBlank() && !busy, onClose,
        { vm.save(n.id.takeIf { it > 0 }, title.trim(), body.text.trim(), pinned, image.value, removeImage.value, onClose) }) {
        // Scrolls above the sheet's button when it is taller than the screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
        ProjField(title, { title = it }, p.newsTitle, fields["title"])
        OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text(p.newsBody) }, minLines = 4,
            isError = fields["body"] != null, supportingText = fields["body"]?.let { { Text(it) } })
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
            listOf(p.bold to ("<b>" to "</b>"), p.italic to ("<i>" to "</i>"), p.list to ("<ul>\n<li>" to "</li>\n</ul>"),
                p.link to ("<a href=\"https://\">" to "</a>")).forEach { (label, tags) ->
                Btn(label, BtnKind.Secondary) { body = body.wrap(tags.first, tags.second) }
            }
            // The preview button shows as primary while the preview is on.
            Btn(p.preview, if (preview) BtnKind.Primary else BtnKind.Soft) { preview = !preview }
        }
        Text(p.htmlHint, color = P.muted, style = Ds.caption)
        // The preview renders the current body through the same HTML conversion as the news list.
        if (preview) Text(AnnotatedString.fromHtml(body.text), Modifier.fillMaxWidth().clip(Ds.rControl).background(P.card2).padding(Ds.s3),
            color = P.ink, style = Ds.body)
        CheckRow(p.pinned, pinned) { pinned = it }
        // News images use a 16:9 frame.
        ImagePick(p.image, null, image.value, n.imageUrl.takeUnless { removeImage.value }.orEmpty(), 16 / 9f,
            pickError.value ?: fields["image"], { picker.launch("image/*") }) { image.value = null; removeImage.value = true }
        // Only saved items, with an id above 0, can be deleted from the editor.
        if (n.id > 0) Btn(LocalSec2.current.delete, BtnKind.Danger, Icons.Default.Delete, Modifier.fillMaxWidth(), onClick = onDelete)
        }
    }
}

/** A project's reviews with their average and spread; the owner replies to each. */
@Composable
fun ReviewsScreen(pid: Long, onBack: () -> Unit) {
    val s = LocalStrings.current
    val p = LocalProj.current
    val look = LocalLook.current
    val vm: ReviewsVM = viewModel(key = "reviews-$pid") { ReviewsVM(pid) }
    val data by vm.data.collectAsState()
    val err by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    val snack = remember { SnackbarHostState() }
    var replying by remember { mutableStateOf<Review?>(null) }
    LaunchedEffect(Unit) { vm.load() }
    ShowOnce(vm.fail, snack) { errorText(it, s) }
    ShowOnce(vm.message, snack) { it }
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(p.reviews, onBack)
            val d = data
            when {
                d == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
                d == null -> SkEvents()
                // With no reviews an empty state is shown in place of the summary and the list.
                d.reviews.isEmpty() -> EmptyState(R.drawable.ill_reviews, look.emptyReviews, look.emptyReviewsText)
                else -> Scrolling {
                    // For each of 1 to 5 stars the server's distribution, keyed by the star count
                    // as a string, is used; a missing key falls back to counting the loaded
                    // reviews with that rating.
                    val spread = (1..5).associateWith { k -> d.distribution["$k"] ?: d.reviews.count { it.rating == k } }
                    val count = spread.values.sum()
                    // Average to one decimal: 3 five-star and 1 four-star reviews give a sum of 19
                    // and a count of 4, so 190/4 = 47.5 rounds to 48 and shows 4.8. With count 0
                    // the divisor becomes 1 and the average is 0.
                    val avg = fmtNum(Math.round(spread.entries.sumOf { (k, v) -> k * v } * 10.0 / count.coerceAtLeast(1)) / 10.0)
                    SectionHero(p.reviews, p.avg(avg, count), R.drawable.ill_reviews, avg) {
                        (5 downTo 1).forEach { k ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
                                Text("$k ★", Modifier.width(32.dp), color = P.muted, style = Ds.caption)
                                // Each bar is its star count's share of all reviews, e.g. 3 of 4
                                // fills 0.75; the same floor of 1 keeps an empty spread at 0.
                                Box(Modifier.weight(1f)) { Meter(spread.getValue(k).toFloat() / count.coerceAtLeast(1), P.warn) }
                                Text("${spread.getValue(k)}", Modifier.width(24.dp), color = P.muted, style = Ds.caption)
                            }
                        }
                    }
                    d.reviews.forEach { r ->
                        CsCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(r.author, Modifier.weight(1f), color = P.ink, style = Ds.title)
                                // The rating is clamped for display, so 7 shows five filled stars
                                // and a negative one shows none.
                                val stars = r.rating.coerceIn(0, 5)
                                Text("★".repeat(stars) + "☆".repeat(5 - stars), color = P.warn, style = Ds.body)
                            }
                            Text(fmtDateTime(r.createdAt), color = P.muted, style = Ds.caption)
                            if (r.text.isNotBlank()) Text(r.text, color = P.ink, style = Ds.body)
                            // The owner's existing reply is shown in its own box, with its time
                            // when replyAt is set.
                            if (r.reply.isNotBlank()) Column(Modifier.fillMaxWidth().clip(Ds.rControl).background(P.card2).padding(Ds.s3)) {
                                Label(p.yourReply)
                                Text(r.reply, color = P.ink, style = Ds.body)
                                r.replyAt?.let { Text(fmtDateTime(it), color = P.muted, style = Ds.caption) }
                            }
                            // The same sheet opens to write a reply or to edit the existing one.
                            Btn(if (r.reply.isBlank()) p.reply else p.replyEdit, BtnKind.Soft) { replying = r }
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
    replying?.let { r ->
        var text by remember(r.id) { mutableStateOf(r.reply) }
        // Sending is enabled for non-blank text while no request runs; the text is trimmed, and
        // the sheet closes in the success callback.
        Sheet(p.yourReply, p.reply, text.isNotBlank() && !busy, { replying = null }, { vm.reply(r.id, text.trim()) { replying = null } }) {
            if (r.text.isNotBlank()) Text(r.text, color = P.muted, style = Ds.body)
            ProjField(text, { text = it }, p.yourReply, single = false)
        }
    }
}

/** A logo, banner or news image: the one staged or the current one, and the buttons to pick or remove it. */
@Composable
private fun ImagePick(
    title: String, hint: String?, staged: ImageUpload?, current: String, aspect: Float, error: String?,
    onPick: () -> Unit, onRemove: () -> Unit,
) {
    val p = LocalProj.current
    SectionHeader(title)
    if (hint != null) Text(hint, color = P.muted, style = Ds.caption)
    // Height is 80dp for wide frames and 96dp otherwise, with width from the ratio: a 4:1 banner
    // is 320 by 80dp, a square logo 96 by 96dp.
    val shape = Modifier.height(if (aspect > 1f) 80.dp else 96.dp).aspectRatio(aspect).clip(Ds.rControl)
    // Decoded once per staged upload; bytes that do not decode give null, and the current image is
    // shown in their place.
    val bmp = remember(staged) { staged?.let { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)?.asImageBitmap() } }
    if (bmp != null) {
        Image(bmp, title, shape, contentScale = ContentScale.Crop)
        // What will be sent, once cropped and brought down.
        Text("${bmp.width}×${bmp.height}", color = P.muted, style = Ds.caption)
    } else if (current.isNotBlank()) NetImage(current, shape)
    FieldError(error)
    // With any image present the pick button reads "change" and a remove button appears.
    val has = staged != null || current.isNotBlank()
    Row(horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
        Btn(if (has) p.change else p.pick, BtnKind.Secondary, Icons.Default.Image, onClick = onPick)
        if (has) Btn(p.remove, BtnKind.Soft, onClick = onRemove)
    }
}

@Composable
private fun ProjField(value: String, onChange: (String) -> Unit, label: String, error: String? = null, single: Boolean = true, placeholder: String? = null) {
    // Multi-line fields start at three lines.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } },
        isError = error != null, supportingText = error?.let { { Text(it) } }, singleLine = single, minLines = if (single) 1 else 3)
}

@Composable
private fun FieldError(error: String?) {
    if (error != null) Text(error, color = P.bad, style = Ds.caption)
}

/**
 * The shared scrolling column for these screens, padded at the sides and bottom, with even gaps
 * between items.
 */
@Composable
private fun Scrolling(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
    verticalArrangement = Arrangement.spacedBy(Ds.s3), content = content,
)

/** Runs [load] each time the screen comes back to the front, so what another screen changed shows. */
@Composable
private fun OnEachResume(load: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it when
    // it drops below, so load runs once per resume.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { load() } }
}

/** Shows each value of [flow] once in the snackbar, then clears it. */
@Composable
private fun <T : Any> ShowOnce(flow: MutableStateFlow<T?>, snack: SnackbarHostState, text: (T) -> String) {
    // Keyed on the flow, so collection starts once per flow and is not restarted by recomposition.
    LaunchedEffect(flow) {
        flow.collect { t ->
            if (t == null) return@collect
            // The flow is reset to null before showing, so the value is not shown again after
            // recomposition or after returning to the screen.
            flow.value = null
            // Blank texts are skipped. Collection waits while a snackbar shows, and because a
            // StateFlow keeps only its latest value, values set in that time collapse into the
            // last one.
            text(t).takeIf { it.isNotBlank() }?.let { snack.showSnackbar(it) }
        }
    }
}
