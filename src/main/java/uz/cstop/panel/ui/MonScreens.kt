/*
 * Compose screens for listing game servers in a monitoring catalogue: the user's own servers, a
 * form to add one, a card to edit and manage one, and a page to buy promotion for it. Each screen
 * gets a view model through viewModel() and collects its StateFlows, then picks one of three
 * bodies in the same order: an ErrorBox with retry when there is no data but an error, a skeleton
 * while data is null, or the content. One-off failures arrive in a `fail` flow that is shown in
 * the snackbar and then set back to null, and plain messages go through SnackOf. Adding may detour
 * through ClaimDialog, and only the final success dialog calls onDone with the new id.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.Claim
import uz.cstop.panel.data.MonForm
import uz.cstop.panel.data.MonHosting
import uz.cstop.panel.data.MonLive
import uz.cstop.panel.data.MonServer
import uz.cstop.panel.data.PromoPrice
import uz.cstop.panel.data.PromoTier
import uz.cstop.panel.data.Slot
import uz.cstop.panel.data.ymdToShow

// The monitoring screens: my listed servers, adding one (with the ownership claim), a server's card
// and its promotion.

/** A game server's address as the add form takes it: IPv4 and a port 1-65535, e.g. 203.0.113.10:27015. */
val ADDRESS_RE = Regex(
    "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)" +
        ":([1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d\\d|655[0-2]\\d|6553[0-5])"
)

/** The colours a VIP server's plate can take. */
private val VIP_COLORS = listOf("#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA")

/**
 * Turns a colour string from the server into a Compose Color. Any value that Android's parseColor
 * rejects throws, and the caller's fallback is returned instead, so a malformed colour never
 * breaks the row or swatch that uses it.
 */
private fun hexColor(hex: String, fallback: Color): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (_: Exception) { fallback }

/**
 * Shared frame of every monitoring screen: a top bar with back, the screen's content below it, and
 * a snackbar host.
 */
@Composable
private fun MonScaffold(title: String, onBack: () -> Unit, snack: SnackbarHostState, content: @Composable ColumnScope.() -> Unit) {
    // The system-bar insets are applied once on the outer Box, so both the content column and the
    // snackbar stay clear of the status and navigation bars.
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, onBack)
            content()
        }
        // Declared after the Column, so the snackbar is drawn above the content at the bottom
        // centre instead of taking space in the layout.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Scrollable content column. The padding comes after verticalScroll, so it sits inside the
 * scrolled area and the bottom gap scrolls with the last item instead of cutting it off.
 */
@Composable
private fun Body(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
    verticalArrangement = Arrangement.spacedBy(Ds.s3), content = content,
)

/**
 * Groups a section's children into a single Column with the same spacing as Body, so the section
 * is one child of Body however many of its children show.
 */
@Composable
private fun Part(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Ds.s3), content = content)

/** Shows each message of [flow] in [snack], then clears it, so the same text shows again next time. */
@Composable
private fun SnackOf(flow: MutableStateFlow<String?>, snack: SnackbarHostState) {
    // The message is read as Compose state, so each new non-null value restarts the effect below.
    val m by flow.collectAsState()
    // showSnackbar suspends until the snackbar goes away, and only then is the flow reset to null.
    // Without the reset, setting the same text again would not count as a change to the StateFlow
    // and no effect would run. A new message that arrives while one is showing changes the key,
    // which cancels the running effect and starts it again with the new text.
    LaunchedEffect(m) { m?.let { snack.showSnackbar(it); flow.value = null } }
}

// -------------------- List -------------------------------------

@Composable
fun MonListScreen(onBack: () -> Unit, onAdd: () -> Unit, onOpen: (Long) -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    val look = LocalLook.current
    // With no key, the view model belongs to the current navigation owner, so it outlives
    // recomposition and survives going back to this screen.
    val vm: MonListVM = viewModel()
    val data by vm.data.collectAsState()
    val err by vm.error.collectAsState()
    // Saved across recreation, so the chosen chip survives a rotation. The values are "all",
    // "online" and "offline", the same keys ChipRow is given.
    var filter by rememberSaveable { mutableStateOf("all") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reloaded on each return, so a server added or removed on another screen shows here.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.load().join() } }
    // The list screen passes a fresh host state because MonScaffold requires one.
    MonScaffold(ms.title, onBack, remember { SnackbarHostState() }) {
        val d = data
        when {
            // An error replaces the screen only while nothing has loaded yet. If a later reload
            // fails, d is still the earlier list and that list stays on screen.
            d == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
            d == null -> SkServers()
            // An empty list shows the empty state with an add button instead of a hero with "0 /
            // 0".
            d.servers.isEmpty() -> EmptyState(R.drawable.ill_monitor, look.emptyMon, look.emptyMonText, ms.add, Icons.Default.Add, onAdd)
            else -> Body {
                // The counter is online servers over all servers, for example "3 / 5". It is
                // counted before the filter, so it does not change when a chip is picked.
                SectionHero(ms.title, look.monSub, R.drawable.ill_monitor, "${d.servers.count { it.online }} / ${d.servers.size}", ms.online) {
                    Btn(ms.add, BtnKind.Secondary, Icons.Default.Add, Modifier.fillMaxWidth(), onClick = onAdd)
                }
                ChipRow(listOf("all" to ms.all, "online" to ms.online, "offline" to ms.offline), filter) { filter = it }
                // "all" keeps every server. Otherwise a server is kept when its online flag equals
                // (filter == "online"), so "offline" keeps exactly the servers with online false.
                d.servers.filter { filter == "all" || it.online == (filter == "online") }.forEach { m -> MonRow(m) { onOpen(m.id) } }
            }
        }
    }
}

/**
 * One server in the list: name or address, a players or offline tag, a line of details, a ban
 * line, and tags for paid services and hosting.
 */
@Composable
private fun MonRow(m: MonServer, onClick: () -> Unit) {
    val ms = LocalMonS.current
    CsCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A server with a blank name is shown by its address, so the title is never empty.
            Text(m.name.ifBlank { m.address }, Modifier.weight(1f), color = P.ink, style = Ds.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The player count is shown only for an online server, since it means nothing
            // otherwise.
            if (m.online) Tag(ms.players(m.players, m.maxPlayers), P.ok) else Tag(ms.offline, P.muted)
        }
        // Null and blank parts are dropped before joining. With an empty map and no country, the
        // line is just the game name and the address, with no stray separators.
        Text(listOfNotNull(m.game.name, m.address, m.map, m.country?.name).filter { it.isNotBlank() }.joinToString(" · "), color = P.muted, style = Ds.caption)
        // Gives "banned: reason", or the banned label alone when the reason is blank.
        if (m.banned) Text(listOf(ms.banned, m.banReason).filter { it.isNotBlank() }.joinToString(": "), color = P.bad, style = Ds.caption)
        // The row exists only when at least one tag will go in it, so an empty row adds no
        // spacing.
        if (m.services.isNotEmpty() || m.hosting != null) Row(horizontalArrangement = Arrangement.spacedBy(Ds.s1)) {
            // A service with a blank label is named by its tier, and days left are appended only
            // when present, for example "label · 12 days". Its colour comes from the server's hex,
            // with the accent colour as fallback.
            m.services.forEach { sv -> Tag(listOfNotNull(sv.label.ifBlank { ms.tier(sv.tier) }, sv.daysLeft?.let(ms.days)).joinToString(" · "), hexColor(sv.color, P.acc)) }
            // Outlined rather than filled, so the hosting mark stands apart from the paid
            // services.
            if (m.hosting != null) Tag(ms.onHosting, P.acc, filled = false)
        }
    }
}

// -------------------- Tags (add form and card) -----------------

/** Category, up to three extra tags (other categories or the user's own) and the website, with the server's field errors. */
@Composable
private fun TagsEditor(form: MonForm, primary: MutableState<String>, extra: MutableState<List<String>>, website: MutableState<String>, fields: Map<String, String>) {
    // Shared by the add form and the card. It edits state holders owned by the caller, so the
    // caller reads the final values when it saves.
    val ms = LocalMonS.current
    // Text of the custom-tag field. It is local and cleared after each add.
    var custom by remember { mutableStateOf("") }
    // Removes a tag already chosen. Otherwise it adds the tag only while fewer than three are
    // chosen. With [a, b, c], toggling d changes nothing and toggling b gives [a, c]. A fourth tag
    // is ignored without a message.
    val toggle = { t: String -> extra.value = if (t in extra.value) extra.value - t else if (extra.value.size < 3) extra.value + t else extra.value }
    Label(ms.category)
    // Choosing a category as primary also removes it from the extras, so one tag is never both
    // primary and extra.
    ChipRow(form.tagCategories.map { it.slug to it.name }, primary.value) { primary.value = it; extra.value -= it }
    // Field errors are keyed by the server's field name. Each key shows its message under the
    // matching input.
    fields["primary_tag"]?.let { Text(it, color = P.bad, style = Ds.caption) }
    Label(ms.extra)
    Text(ms.extraHint, color = P.muted, style = Ds.caption)
    // Extras that match no category slug are the user's own tags. They are listed as rows too, so
    // they can be unchecked like the others.
    val own = extra.value.filter { t -> form.tagCategories.none { it.slug == t } }
    (form.tagCategories.filter { it.slug != primary.value }.map { it.slug to it.name } + own.map { it to it }).forEach { (t, name) ->
        CheckRow("#$name", t in extra.value) { toggle(t) }
    }
    // Adds a custom tag typed by the user.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
        OutlinedTextField(custom, { custom = it }, Modifier.weight(1f), placeholder = { Text(ms.customTag) }, singleLine = true, shape = Ds.rControl)
        // The trimmed text is added only if it is not already an extra. Calling toggle for a
        // duplicate would remove it. The field is cleared in both cases, and the button stays
        // disabled for blank text.
        Btn("+", BtnKind.Soft, enabled = custom.isNotBlank()) { if (custom.trim() !in extra.value) toggle(custom.trim()); custom = "" }
    }
    fields["extra_tags"]?.let { Text(it, color = P.bad, style = Ds.caption) }
    // The value is trimmed on every keystroke, so the website field can never hold leading,
    // trailing or inner-edge spaces.
    OutlinedTextField(
        website.value, { website.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text(ms.website) },
        isError = "website" in fields, supportingText = fields["website"]?.let { { Text(it) } }, singleLine = true, shape = Ds.rControl,
    )
}

// -------------------- Add --------------------------------------

@Composable
fun MonAddScreen(onBack: () -> Unit, onDone: (Long) -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    // A single view model drives the form's loading, the address probe, the submit, the claim step
    // and the result.
    val vm: MonAddVM = viewModel()
    val form by vm.form.collectAsState()
    val err by vm.error.collectAsState()
    val probe by vm.probe.collectAsState()
    val probing by vm.probing.collectAsState()
    val busy by vm.busy.collectAsState()
    val fields by vm.fields.collectAsState()
    val fail by vm.fail.collectAsState()
    val claimId by vm.claimId.collectAsState()
    val done by vm.done.collectAsState()
    val snack = remember { SnackbarHostState() }
    // Address, game, primary tag and website are saved across recreation. The extras use plain
    // remember and are kept only while the screen stays composed.
    var address by rememberSaveable { mutableStateOf("") }
    // 0 means no game is chosen yet, because the probe sets the id only when it is above 0.
    var game by rememberSaveable { mutableStateOf(0L) }
    val primary = rememberSaveable { mutableStateOf("") }
    val extra = remember { mutableStateOf(listOf<String>()) }
    val website = rememberSaveable { mutableStateOf("") }
    // The game the probe recognised is picked for the user, who may pick another.
    LaunchedEffect(probe) { probe?.game?.takeIf { it.id > 0 }?.let { game = it.id } }
    // Shown once, then reset, so the same failure can be shown again later.
    LaunchedEffect(fail) { fail?.let { snack.showSnackbar(errorText(it, s)); vm.fail.value = null } }
    MonScaffold(ms.add, onBack, snack) {
        val f = form
        when {
            f == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
            f == null -> SkOrder()
            else -> Body {
                val bad = address.isNotEmpty() && !ADDRESS_RE.matches(address)
                // Each edit is trimmed and also sent to onAddress, which feeds the probe and
                // probing flows read below.
                OutlinedTextField(
                    address, { address = it.trim(); vm.onAddress(address) }, Modifier.fillMaxWidth(), label = { Text(ms.address) },
                    isError = bad || "address" in fields, supportingText = { Text(fields["address"] ?: ms.addressHint) },
                    singleLine = true, shape = Ds.rControl,
                )
                val p = probe
                // A probe in flight wins. A probe that answered with server details shows them.
                // Any other probe result, offline or without details, shows a warning. With no
                // probe yet, nothing is shown.
                when {
                    probing -> Text(ms.checking, color = P.muted, style = Ds.caption)
                    p?.server != null && p.online -> CsCard {
                        Text(p.server.hostname, color = P.ink, style = Ds.title)
                        Text("${p.server.map} · ${ms.players(p.server.numPlayers, p.server.maxPlayers)}", color = P.muted, style = Ds.caption)
                        p.game?.let { Text(ms.gameGuess(it.name), color = P.ok, style = Ds.caption) }
                    }
                    p != null -> Banner(ms.notResponding, P.warn)
                }
                Label(ms.game)
                // Ids go through ChipRow as strings and are parsed back, so the chip keys are the
                // game ids.
                ChipRow(f.games.map { it.id.toString() to it.name }, game.toString()) { game = it.toLong() }
                fields["game_id"]?.let { Text(it, color = P.bad, style = Ds.caption) }
                TagsEditor(f, primary, extra, website, fields)
                // Sends the form's current values. What happens next comes back through claimId,
                // done, fields or fail.
                Btn(ms.addBtn, modifier = Modifier.fillMaxWidth(), busy = busy) { vm.add(address, game, primary.value, extra.value, website.value) }
            }
        }
    }
    // Confirming the claim closes this dialog and opens the success dialog with the claimed text.
    // Cancelling only closes it, and the user stays on the form without onDone.
    claimId?.let { id -> ClaimDialog(id, { vm.claimId.value = null; vm.done.value = id to ms.claimed }) { vm.claimId.value = null } }
    // Every way of leaving this dialog calls onDone with the new id. A blank message from the
    // server is replaced by the generic "added" text.
    done?.let { (id, message) ->
        AlertDialog(
            onDismissRequest = { onDone(id) },
            confirmButton = { TextButton(onClick = { onDone(id) }) { Text(s.ok) } },
            text = { Text(message.ifBlank { ms.added }, color = P.ink, style = Ds.body) },
            containerColor = P.card,
        )
    }
}

/** The address is listed without an owner: the server's name must show a token (MonRepo.claim), then verify. */
@Composable
private fun ClaimDialog(id: Long, onClaimed: () -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    // These states live only as long as the dialog and are passed to claimDialogVerify, which
    // updates them.
    val busy = remember { mutableStateOf(false) }
    val claim = remember { mutableStateOf<Claim?>(null) }
    val info = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on id, so the token is fetched once per server. A failure goes into info, and since
    // claim stays null the verify button stays disabled.
    LaunchedEffect(id) {
        try { claim.value = App.instance.mon.claim(id) } catch (e: Exception) { info.value = errorText(e, s) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ms.claim, color = P.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Ds.s2)) {
                Text(ms.claimText, color = P.ink, style = Ds.body)
                // The token and its hint appear only once the claim has loaded. The expiry line
                // appears only when the server sends one.
                claim.value?.let { c ->
                    Text(c.token, color = P.acc, style = Ds.h2)
                    Text(ms.claimHint(c.token), color = P.muted, style = Ds.caption)
                    c.expiresAt?.let { Text(ms.claimUntil(fmtDateTime(it)), color = P.muted, style = Ds.caption) }
                }
                // Holds the fetch error or what verification reports, drawn as a warning under the
                // token.
                if (info.value.isNotBlank()) Text(info.value, color = P.warn, style = Ds.body)
            }
        },
        confirmButton = {
            TextButton(enabled = claim.value != null && !busy.value, onClick = {
                scope.launch { claimDialogVerify(id, onClaimed, ms, s, busy, claim, info) }
            }) { Text(ms.verify, color = P.acc) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel, color = P.muted) } },
        containerColor = P.card,
    )
}

// -------------------- Card -------------------------------------

@Composable
fun MonCardScreen(mid: Long, onBack: () -> Unit, onPromo: () -> Unit, onOpenServer: (Long) -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    val ctx = LocalContext.current
    // Keyed by server id and built with it, so each server's card has its own view model, and
    // reopening the same server finds the same one.
    val vm: MonCardVM = viewModel(key = "mon-$mid") { MonCardVM(mid) }
    val card by vm.card.collectAsState()
    val form by vm.form.collectAsState()
    val err by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    val fields by vm.fields.collectAsState()
    val fail by vm.fail.collectAsState()
    val snack = remember { SnackbarHostState() }
    var editing by remember { mutableStateOf(false) }
    // A question and the action to run on yes. Delete and the Live section's reissue and remove
    // all go through this one confirm dialog.
    var ask by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The card carries no hosting id; the list's entry for this server has it.
    val hosting by produceState<MonHosting?>(null, mid) {
        // Loads the whole list and picks this server's entry. Any failure or a missing entry
        // leaves null, and then the hosting button is simply not shown.
        value = try { App.instance.mon.list().servers.find { it.id == mid }?.hosting } catch (_: Exception) { null }
    }
    // Keyed on mid, so the card loads once per server and not on each recomposition.
    LaunchedEffect(mid) { vm.load().join() }
    SnackOf(vm.message, snack)
    LaunchedEffect(fail) { fail?.let { snack.showSnackbar(errorText(it, s)); vm.fail.value = null } }
    // The title is the server's name once loaded and the section title until then.
    MonScaffold(card?.name ?: ms.title, onBack, snack) {
        val c = card
        when {
            c == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
            c == null -> SkServer()
            else -> Body {
                CsCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(c.address, Modifier.weight(1f), color = P.ink, style = Ds.title)
                        if (c.online) Tag(ms.players(c.players, c.maxPlayers), P.ok) else Tag(ms.offline, P.muted)
                    }
                    // Blank parts are dropped, so the separators only join real values.
                    Text(listOf(c.game.name, c.map, c.country).filter { it.isNotBlank() }.joinToString(" · "), color = P.muted, style = Ds.caption)
                    if (c.banned) Banner(listOf(ms.banned, c.banReason).filter { it.isNotBlank() }.joinToString(": "), P.bad)
                    hosting?.let { h -> Btn(ms.openHosting, BtnKind.Secondary, modifier = Modifier.fillMaxWidth()) { onOpenServer(h.id) } }
                }
                val f = form
                Part {
                // The edit action is hidden while editing, since the editor has its own save
                // button.
                SectionHeader(ms.tags, if (editing) null else ms.edit) { editing = true }
                // The editor needs the form's categories, so it waits for the form even after the
                // user taps edit.
                if (editing && f != null) {
                    // Remembered without keys inside this branch. They start from the card's
                    // values each time editing starts, because the branch leaves composition when
                    // editing ends.
                    val primary = remember { mutableStateOf(c.primaryTag) }
                    val extra = remember { mutableStateOf(c.extraTags) }
                    val website = remember { mutableStateOf(c.links["website"] ?: "") }
                    TagsEditor(f, primary, extra, website, fields)
                    // busy names the running action, so only "edit" spins this button. The
                    // callback given to edit is what closes the editor.
                    Btn(ms.save, modifier = Modifier.fillMaxWidth(), busy = busy == "edit") { vm.edit(primary.value, extra.value, website.value) { editing = false } }
                } else {
                    // Shows a category slug by its name. Custom tags, and any tag before the form
                    // loads, are shown as they are.
                    val name = { t: String -> f?.tagCategories?.find { it.slug == t }?.name ?: t }
                    Row(horizontalArrangement = Arrangement.spacedBy(Ds.s1)) {
                        if (c.primaryTag.isNotBlank()) Tag(name(c.primaryTag))
                        c.extraTags.forEach { Tag("#" + name(it), P.muted, filled = false) }
                    }
                    c.links["website"]?.let { Text(it, color = P.acc, style = Ds.body) }
                }
                }
                // Each part is one node from the start, so what shows later stays in its place on screen and in reading order.
                Part { if (f != null) Design(c.vip, c.vipColor, c.links, f, fields, busy == "design") { color, socials -> vm.design(color, socials) {} } }
                // vm::live takes the action word given by Live, such as "issue" or "off".
                // Questions from Live are routed to the shared confirm dialog.
                Part { Live(c.live, busy, vm::live) { q, act -> ask = q to act } }
                Btn(ms.promo, BtnKind.Soft, modifier = Modifier.fillMaxWidth(), onClick = onPromo)
                // Deleting always asks first, naming the server, or its address when the name is
                // blank.
                Btn(ms.delete, BtnKind.Danger, modifier = Modifier.fillMaxWidth(), busy = busy == "delete") {
                    ask = ms.deleteQ(c.name.ifBlank { c.address }) to { vm.delete(onBack) }
                }
            }
        }
    }
    // All confirmations here, reissue included, use the danger style.
    ask?.let { (q, act) -> ConfirmDialog(q, s.yes, danger = true, onConfirm = act, onDismiss = { ask = null }) }
}

/** VIP design: the plate's colour (VIP servers only) and the links, each link type with its own field. */
@Composable
private fun Design(vip: Boolean, color0: String, links: Map<String, String>, form: MonForm, fields: Map<String, String>, busy: Boolean, save: (String, Map<String, String>) -> Unit) {
    val ms = LocalMonS.current
    // Keyed on the server's colour, so the local pick resets when a reload brings a new saved
    // colour, and keeps the user's pick otherwise.
    var color by remember(color0) { mutableStateOf(color0) }
    // Has one entry for every link type the form knows, filled from the server's links or empty,
    // and is rebuilt when the links change.
    val socials = remember(links) { mutableStateOf(form.linkTypes.associate { it.slug to (links[it.slug] ?: "") }) }
    SectionHeader(ms.vipDesign)
    // Only VIP servers get the palette. Others see a note in its place, and the links below still
    // show.
    if (vip) {
        Label(ms.vipColor)
        Row(horizontalArrangement = Arrangement.spacedBy(Ds.s2), verticalAlignment = Alignment.CenterVertically) {
            // The chosen swatch is drawn larger, 36 dp against 32, with an ink border. Each swatch
            // is described by its hex for screen readers.
            VIP_COLORS.forEach { hex ->
                Box(Modifier.size(if (hex == color) 36.dp else 32.dp).border(2.dp, if (hex == color) P.ink else P.line, CircleShape)
                    .background(hexColor(hex, P.acc), CircleShape).clickable { color = hex }.semantics { contentDescription = hex })
            }
            // An empty colour means none is set. It is sent as it is on save.
            TextButton(onClick = { color = "" }) { Text(ms.reset, color = P.muted) }
        }
    } else Text(ms.vipOnly, color = P.muted, style = Ds.caption)
    // The colour error is shown even for non-VIP servers, so a server-side rejection is never
    // hidden.
    fields["vip_color"]?.let { Text(it, color = P.bad, style = Ds.caption) }
    // A VIP-only link type is disabled for other servers. Its errors are keyed "socials.<slug>".
    form.linkTypes.forEach { t ->
        OutlinedTextField(
            socials.value[t.slug] ?: "", { v -> socials.value += t.slug to v.trim() }, Modifier.fillMaxWidth(),
            enabled = vip || !t.vipOnly, label = { Text(t.label) }, placeholder = { Text(t.placeholder) },
            isError = "socials.${t.slug}" in fields, supportingText = fields["socials.${t.slug}"]?.let { { Text(it) } },
            singleLine = true, shape = Ds.rControl,
        )
    }
    // Blank links are dropped before saving, so clearing a field sends no entry for that link
    // type.
    Btn(ms.save, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), busy = busy) { save(color, socials.value.filterValues { it.isNotBlank() }) }
}

/** The live plugin: on or off, strict or loose IP, its token to copy and how to install it; reissue and remove ask first. */
@Composable
private fun Live(live: MonLive?, busy: String?, act: (String) -> Unit, ask: (String, () -> Unit) -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    val ctx = LocalContext.current
    SectionHeader(ms.live)
    Text(ms.liveHint, color = P.muted, style = Ds.caption)
    // With no plugin token yet, only the issue button shows. The early return skips everything
    // that needs the token.
    if (live == null) {
        Btn(ms.liveIssue, BtnKind.Soft, modifier = Modifier.fillMaxWidth(), busy = busy == "live-issue") { act("issue") }
        return
    }
    val seen = live.lastSeen
    Row(verticalAlignment = Alignment.CenterVertically) {
        // lastSeen is in epoch seconds, as the comparison with currentTimeMillis / 1000 shows.
        Text(if (seen == null) ms.liveNever else ms.liveSeen(fmtDateTime(seen)), Modifier.weight(1f), color = P.muted, style = Ds.caption)
        // "On air" needs the plugin enabled and a report within the last 300 s. Seen 120 s ago
        // shows the tag, and seen 400 s ago does not.
        if (live.enabled && seen != null && System.currentTimeMillis() / 1000 - seen < 300) Tag(ms.liveOnAir, P.ok)
    }
    if (live.lastError.isNotBlank()) Banner(ms.liveIpErr(live.lastError), P.warn)
    // The button sends the opposite of the current state: an enabled plugin gets "off".
    val toggle = if (live.enabled) "off" else "on"
    Btn(if (live.enabled) ms.liveOff else ms.liveOn, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), busy = busy == "live-$toggle") { act(toggle) }
    // Index 0 is strict. An action is sent only when the tap changes the mode, so tapping the
    // current segment does nothing.
    Segmented(listOf(ms.liveStrict, ms.liveLoose), if (live.strictIp) 0 else 1) { if ((it == 0) != live.strictIp) act(if (it == 0) "strict" else "loose") }
    if (live.strictIp) Text(ms.liveStrictHint, color = P.muted, style = Ds.caption)
    Group {
        // Tapping the row copies the token. The icon only marks the row as copyable.
        GroupRow(Icons.Default.Key, ms.liveToken, live.token, first = true, onClick = { copyText(ctx, ms.liveToken, live.token, true) }) {
            Icon(Icons.Default.ContentCopy, s.copied, tint = P.muted)
        }
    }
    Text(ms.liveInstall, color = P.muted, style = Ds.caption)
    // Reissue and remove only ask here. The action runs from the shared confirm dialog on the card
    // screen.
    Btn(ms.liveReissue, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), busy = busy == "live-reissue") { ask(ms.liveReissueQ) { act("reissue") } }
    Btn(ms.liveRemove, BtnKind.Danger, modifier = Modifier.fillMaxWidth(), busy = busy == "live-remove") { ask(ms.liveRemoveQ) { act("remove") } }
}

// -------------------- Promotion --------------------------------

private fun reasonText(t: PromoTier, ms: MonS): String = when (t.reason) {
    "blocked" -> ms.reasonBlocked(t.reasonTerm ?: "")
    "free_country" -> ms.reasonFree
    "offline" -> ms.onlyOnline
    else -> t.reason ?: ""
}

/**
 * Side slots are named by side, and the rest by their position number.
 */
private fun slotName(x: Slot, ms: MonS): String = when (x.side) {
    "left" -> ms.sideLeft
    "right" -> ms.sideRight
    else -> ms.position(x.pos)
}

@Composable
fun PromoScreen(mid: Long, onBack: () -> Unit, onTopUp: () -> Unit) {
    val s = LocalStrings.current
    val ms = LocalMonS.current
    // The action label shown on the no-funds snackbar.
    val topUp = LocalMon.current.topUp
    val vm: PromoVM = viewModel(key = "promo-$mid") { PromoVM(mid) }
    val promo by vm.promo.collectAsState()
    val err by vm.error.collectAsState()
    val slots by vm.slots.collectAsState()
    val buying by vm.buying.collectAsState()
    val fail by vm.fail.collectAsState()
    // The session language is used for money formatting, so prices and the balance follow it.
    val lang by App.instance.session.lang.collectAsState()
    val snack = remember { SnackbarHostState() }
    // The chosen slot position for each tier name, so picks for different tiers don't overwrite
    // each other.
    var chosen by remember { mutableStateOf(mapOf<String, Int>()) }
    // Tier, price and slot position captured when buy is tapped, then confirmed in the dialog.
    var ask by remember { mutableStateOf<Triple<String, PromoPrice, Int?>?>(null) }
    val money = { v: Double, cur: String -> fmtMoney(v, cur, lang) }
    LaunchedEffect(mid) { vm.load() }
    SnackOf(vm.message, snack)
    // Each failure is shown once, then fail is reset so the next one triggers again.
    LaunchedEffect(fail) {
        val e = fail ?: return@LaunchedEffect
        // Short of funds: the top-up is offered with the error.
        if (e is ApiException && e.code == "no_funds") {
            // The long snackbar carries the top-up action. Only a tap on that action leaves for
            // the top-up screen, and a timeout or swipe does nothing.
            if (snack.showSnackbar(errorText(e, s), topUp, duration = SnackbarDuration.Long) == SnackbarResult.ActionPerformed) onTopUp()
        } else snack.showSnackbar(errorText(e, s))
        vm.fail.value = null
    }
    MonScaffold(ms.promo, onBack, snack) {
        val p = promo
        when {
            p == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
            p == null -> SkOrder()
            else -> Body {
                // The balance is always shown in UZS, whatever the currency of the prices below.
                Text(ms.balance(money(p.balance, "UZS")), color = P.ink, style = Ds.title)
                // Joins place out of total, visibility and, when given, the next rotation time
                // into one banner.
                p.boost.position?.let { b ->
                    Banner(listOfNotNull(ms.boostPos(b.pos, b.total), if (b.visible) ms.boostVisible else ms.boostHidden,
                        b.nextRotationAt?.let { ms.boostNext(fmtDateTime(it)) }).joinToString(" · "), P.acc)
                }
                p.tiers.forEach { (tier, t) ->
                    val sl = slots[tier]
                    // A tier's state counts only while active, so an expired purchase shows no
                    // active tag or details.
                    val st = p.state[tier]?.takeIf { it.active }
                    // A chosen place counts only while the latest slot list shows it free.
                    val pos = chosen[tier]?.takeIf { c -> sl?.slots?.any { it.pos == c && !it.taken } == true }
                    CsCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ms.tier(tier), Modifier.weight(1f), color = P.ink, style = Ds.title)
                            // Shows the end date when one is set, and the no-end text otherwise.
                            if (st != null) Tag(st.end?.let { ms.active(ymdToShow(it)) } ?: ms.activeNoEnd, P.ok)
                        }
                        Text(ms.tierHint(tier), color = P.muted, style = Ds.caption)
                        // Zero values are left out, and the line disappears when both are left
                        // out.
                        if (st != null) listOfNotNull(st.position.takeIf { it > 0 }?.let(ms.position), st.rounds.takeIf { it > 0 }?.let(ms.rounds))
                            .takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = P.muted, style = Ds.caption) }
                        // A tier that isn't allowed shows only its reason, with no slots and no
                        // prices.
                        if (!t.allowed) Text(reasonText(t, ms), color = P.warn, style = Ds.caption) else {
                            // Warns which current tiers this purchase would end.
                            if (t.terminates.isNotEmpty()) Text(ms.terminates(t.terminates.joinToString { ms.tier(it) }), color = P.warn, style = Ds.caption)
                            // The slot picker appears only for tiers that need a place and whose
                            // slot list has loaded.
                            if (t.needsSlot && sl != null) {
                                Label(ms.chooseSlot)
                                // When every place is taken, the earliest date one frees up is
                                // shown.
                                if (sl.allTaken) Text(ms.allTaken(ymdToShow(sl.earliestFreeAt)), color = P.warn, style = Ds.caption)
                                sl.slots.forEach { x ->
                                    val state = when { x.mine -> ms.slotMine; x.taken -> ms.slotTaken(x.serverName, ymdToShow(x.endAt)); else -> ms.slotFree }
                                    Text(slotName(x, ms) + ": " + state, color = if (x.taken) P.muted else P.ink, style = Ds.caption)
                                }
                                // Only free places are offered as chips, and the pick is stored
                                // under this tier.
                                ChipRow(sl.slots.filter { !it.taken }.map { it.pos.toString() to slotName(it, ms) }, pos?.toString()) { chosen = chosen + (tier to it.toInt()) }
                            }
                            t.prices.forEach { pr ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Extension prices carry an extra label after the day count.
                                    Text(ms.days(pr.days) + if (t.isExtension) " · ${ms.extend}" else "", Modifier.weight(1f), color = P.ink, style = Ds.body)
                                    // Disabled while a purchase runs, and for slot tiers until a
                                    // free place is picked. The place at tap time is captured in
                                    // ask.
                                    Btn(ms.buy(money(pr.price, pr.currency)), enabled = !buying && (!t.needsSlot || pos != null)) { ask = Triple(tier, pr, pos) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The question names the tier, the price and the current balance, which reads 0 if promo is
    // null.
    ask?.let { (tier, pr, pos) ->
        val price = money(pr.price, pr.currency)
        // Buys with the captured place, not the current chip, so the dialog and the purchase
        // always match.
        ConfirmDialog(ms.buyQ(ms.tier(tier), price, money(promo?.balance ?: 0.0, "UZS")), ms.buy(price),
            onConfirm = { vm.buy(tier, pr, pos) }, onDismiss = { ask = null })
    }
}
