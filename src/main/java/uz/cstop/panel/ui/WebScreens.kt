/*
 * Compose screens for web hosting: ordering a site, listing the user's sites, and managing one
 * site. Each screen reads its view model's flows through collectAsState and turns null into a
 * skeleton or an error box with retry. One-shot outcomes (payment failures, messages, new
 * passwords) are watched in LaunchedEffect, and the last two are cleared after use. Paid or
 * destructive actions go through two steps: a button only sets a local flag or a question/action
 * pair, and the view model is called from the confirmation dialog.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.WebAccess
import uz.cstop.panel.data.WebResize
import uz.cstop.panel.data.WebSite

/** Normalizes user-typed domain: lowercase, strip scheme/www, trailing dot/slash. */
fun normalizeDomain(raw: String): String? {
    val d = raw.trim().lowercase()
        .removePrefix("http://").removePrefix("https://").removePrefix("www.")
        .trimEnd('/', '.')
    // The lookahead caps the whole name at 4 to 253 characters. Each label is 1 to 63 of a-z, 0-9
    // and hyphen, with no hyphen at either end, and is followed by a dot. The final label is 2 to
    // 24 letters only. "a.uz" passes, while "localhost" (no dot) and "my_site.com" (underscore)
    // fail.
    val ok = Regex("^(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,24}$").matches(d)
    // Null means the input was rejected, and callers show their own error for it.
    return if (ok) d else null
}

/**
 * Order flow: the form loads into WebOrderVM, the user picks resources and a period, and the view
 * model supplies a quote. Pay normalizes the domain and opens a confirmation, and only that
 * confirmation calls vm.pay. Success sets done, and the dialog for it reports vm.createdId, which
 * may be null, through onDone.
 */
@Composable
fun WebOrderScreen(onBack: () -> Unit, onTopUp: () -> Unit, onDone: (Long?) -> Unit) {
    val s = LocalStrings.current
    val ws = LocalWeb.current
    val ctx = LocalContext.current
    val vm: WebOrderVM = viewModel()
    val form by vm.form.collectAsState()
    val err by vm.error.collectAsState()
    val quote by vm.quote.collectAsState()
    val pick by vm.pick.collectAsState()
    val months by vm.months.collectAsState()
    val paying by vm.paying.collectAsState()
    val payError by vm.payError.collectAsState()
    val done by vm.done.collectAsState()
    val lang by App.instance.session.lang.collectAsState()
    val snack = remember { SnackbarHostState() }
    // The domain text lives only in this composable, not in the view model, and is validated only
    // when Pay is tapped.
    var domInput by remember { mutableStateOf("") }
    var domErr by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val topUpLabel = LocalMon.current.topUp

    LaunchedEffect(payError) {
        // Each failure is a new object, so a repeated failure still re-triggers this effect.
        val e = payError ?: return@LaunchedEffect
        val api = e as? ApiException
        // A server message tied to the "domain" field is shown under the text field rather than in
        // a snackbar, and the effect stops there.
        val fieldMsg = api?.fields?.get("domain")
        if (fieldMsg != null) {
            domErr = fieldMsg
            return@LaunchedEffect
        }
        if (api?.code == "no_funds") {
            // Insufficient funds: offer a top-up action.
            val res = snack.showSnackbar(
                api.message.ifBlank { ws.noFunds },
                actionLabel = topUpLabel,
                duration = SnackbarDuration.Long,
            )
            // Top-up runs only if the user taps the snackbar action; a timeout or swipe-away does
            // nothing.
            if (res == SnackbarResult.ActionPerformed) onTopUp()
        } else {
            snack.showSnackbar(errorText(e, s))
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar(ws.order, onBack)

            // Until the form arrives, an error shows a retry box that calls vm.load again; with no
            // error yet, a skeleton is shown.
            if (form == null) {
                if (err != null) ErrorBox(errorText(err!!, s), vm::load) else SkOrder()
            } else when {
            // A loaded form that is not ready shows only a warning banner: no inputs and no pay
            // button.
            !form!!.ready -> Box(Modifier.padding(Ds.s4)) { Banner(ws.notReady, P.warn) }
            else -> {
                val f = form!!
                // weight(1f) gives the scrolling inputs all height left over, so the total and pay
                // column below stays pinned at the bottom.
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s4), verticalArrangement = Arrangement.spacedBy(Ds.s3)){
                    // Domain
                    OutlinedTextField(
                        value = domInput, onValueChange = { domInput = it.trim().lowercase(); domErr = null },
                        label = { Text(ws.domain) }, placeholder = { Text("example.com") }, isError = domErr != null,
                        supportingText = { Text(domErr ?: ws.domainHint) },
                        modifier = Modifier.fillMaxWidth(), shape = Ds.rControl, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                    )

                    // Resource steppers
                    val L = f.limits
                    // Each stepper is bounded by the first and last entries of the plan's limits
                    // for that resource. A change is sent to the view model as a copy of the
                    // current pick, so the pick itself is only replaced, never mutated here.
                    Stepper(ws.disk, ws.gb(pick.disk), pick.disk, L.disk.first(), L.disk.last(), 1) { vm.set(pick.copy(disk = it)) }
                    Stepper(ws.domains, pick.dom.toString(), pick.dom, L.dom.first(), L.dom.last(), 1) { vm.set(pick.copy(dom = it)) }
                    Stepper(ws.dbs, pick.db.toString(), pick.db, L.db.first(), L.db.last(), 1) { vm.set(pick.copy(db = it)) }
                    Stepper(ws.mails, pick.mail.toString(), pick.mail, L.mail.first(), L.mail.last(), 1) { vm.set(pick.copy(mail = it)) }
                    // The mailbox quota caption appears only when the form gives a positive size.
                    if (f.mailboxQuotaMb > 0) Text(ws.mailQuota(f.mailboxQuotaMb), color = P.muted, style = Ds.caption)

                    // Duration (prepaid discount ladder)
                    if (f.periods.size > 1) {
                        // With a single period on offer nothing is chosen here, so the section is
                        // shown only for two or more.
                        SectionHeader(ws.period)
                        // The discount text is passed only for periods with a positive discount;
                        // the row matching the view model's months is marked selected.
                        f.periods.forEach { p ->
                            Choice(
                                ws.months(p.months),
                                p.discountPct.takeIf { it > 0 }?.let { ws.discount(fmtNum(it)) },
                                null,
                                selected = p.months == months,
                                false,
                            ) { vm.setMonths(p.months) }
                        }
                    }
                }

                // Sticky total + pay
                Column(Modifier.fillMaxWidth().padding(horizontal = Ds.s4, vertical = Ds.s3), verticalArrangement = Arrangement.spacedBy(Ds.s2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(ws.total, color = P.muted, style = Ds.caption)
                            // A skeleton stands in for the total until a quote exists.
                            if (quote == null) Skeleton {} else Text(fmtMoney(quote!!.total, f.currency, lang), color = P.ink, style = Ds.h1)
                        }
                        // The discount tag follows the quote, not the selected period row.
                        if (quote != null && quote!!.discountPct > 0) Tag(ws.discount(fmtNum(quote!!.discountPct)), P.ok)
                    }
                    // The label shows the quoted amount once there is a quote. The button stays
                    // disabled while there is no quote or a payment is running.
                    Btn(quote?.let { ws.pay(fmtMoney(it.total, f.currency, lang)) } ?: ws.order, BtnKind.Primary,
                        modifier = Modifier.fillMaxWidth(), enabled = quote != null && !paying, busy = paying) {
                        // A valid domain replaces the typed text with its normalized form, so the
                        // dialog and vm.pay see the cleaned value. An invalid one sets the inline
                        // error instead.
                        normalizeDomain(domInput)?.let { domInput = it; confirm = true } ?: run { domErr = ws.domainBad }
                    }
                }
            }
            } // else form
        }
        // Placed in the outer Box, so snackbars overlay the bottom of the screen, above the pay
        // column.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // The dialog needs both form and quote, and its text takes the months from the quote rather
    // than from the selected row.
    if (confirm && form != null && quote != null) {
        val cf = form!!; val cq = quote!!
        ConfirmDialog(ws.payQ(domInput, fmtMoney(cq.total, cf.currency, lang), ws.months(cq.months)), ws.pay(fmtMoney(cq.total, cf.currency, lang)),
            onConfirm = { vm.pay(domInput) }, onDismiss = { confirm = false })
    }

    // done carries the created account's name. Both dismissal and OK leave through onDone with the
    // created id.
    done?.let { account ->
        val ns = form?.ns ?: emptyList()
        AlertDialog(
            onDismissRequest = { onDone(vm.createdId.value) },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { onDone(vm.createdId.value) }) { Text("OK") } },
            icon = { Icon(Icons.Default.CheckCircle, null, tint = P.ok) },
            title = { Text(ws.created, color = P.ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
                    Text(account, color = P.ink, style = Ds.title)
                    Text(ws.createdText, color = P.muted, style = Ds.body)
                    // Shows nothing when the form has no nameservers.
                    NsList(ns)
                }
            },
            containerColor = P.card,
        )
    }
}

/** NS pointer rows with tap-to-copy. */
@Composable
fun NsList(ns: List<String>) {
    // Lists nameserver names; tapping a row copies that name.
    val ctx = LocalContext.current
    val ws = LocalWeb.current
    // An empty list draws no group at all, so callers can pass it unchecked.
    if (ns.isEmpty()) return
    Group {
        // first marks only the top row, for the group's styling.
        ns.forEachIndexed { i, n ->
            GroupRow(Icons.Default.Dns, n, null, first = i == 0, onClick = { copyText(ctx, ws.ns, n, false) }) {
                Icon(Icons.Default.ContentCopy, ws.copied, tint = P.muted, modifier = Modifier.padding(end = Ds.s2))
            }
        }
    }
}

// -------------------- List -------------------------------------

@Composable
fun WebScreen(onBack: () -> Unit, onOrder: () -> Unit, onOpen: (Long) -> Unit) {
    // List of the user's sites, with an order entry point and the nameservers to point domains at.
    // Opening a card passes the site's id to onOpen.
    val s = LocalStrings.current
    val ws = LocalWeb.current
    val vm: WebListVM = viewModel()
    val data by vm.data.collectAsState()
    val err by vm.error.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle runs load at each move into RESUMED, including the first, and cancels the
    // block when the screen leaves that state.
    LaunchedEffect(Unit) {
        // Refresh each time the screen is resumed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.load() }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(onBack = onBack)
        if (data == null) {
            // The error box only replaces the skeleton before any data arrives; once data exists,
            // later errors leave the list in place.
            if (err != null) ErrorBox(errorText(err!!, s), vm::load) else SkServers()
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
            val look = LocalLook.current
            val d = data!!
            // --- empty: illustrated teaser ------------------------------
            if (d.subs.isEmpty()) {
                // With no sites, an illustrated empty state is shown. Its order action appears
                // only when the account is ready and Pay.on is set; a null label hides it.
                EmptyState(
                    imageRes = R.drawable.ill_web,
                    title = look.emptyWeb, description = look.emptyWebText,
                    actionLabel = if (d.ready && Pay.on) ws.order else null,
                    icon = Icons.Default.Add, onAction = onOrder,
                )
            } else {
                // --- page hero: sites header + order CTA ----------------
                SectionHero(
                    title = ws.title, description = look.webSub,
                    imageRes = R.drawable.ill_web,
                    eyebrow = d.subs.size.toString(), label = look.sites(d.subs.size).substringBefore(':'),
                ) {
                    // Same gate as the empty state's action. The hero's label keeps only the text
                    // before the first colon of the sites string, or the whole string if it has
                    // none.
                    if (d.ready && Pay.on) Btn(ws.order, BtnKind.Primary, icon = Icons.Default.Add,
                        modifier = Modifier.fillMaxWidth(), onClick = onOrder)
                }
            }
            // --- site cards --------------------------------------------------
            d.subs.forEach { w -> WebSiteRow(w) { onOpen(w.id) } }
            // --- nameservers --------------------------------------------------
            if (d.ns.isNotEmpty()) { SectionHeader(ws.ns); Text(ws.nsHint, color = P.muted, style = Ds.caption); NsList(d.ns) }
            }
        }
    }
}

/**
 * Maps a site status to its tag colour; any status not listed here is muted.
 */
fun webStateColor(st: String): Color = when (st) {
    "active" -> P.ok
    "pending", "deleting" -> P.warn
    "suspended", "error" -> P.bad
    else -> P.muted
}

/**
 * One site card: domain and status tag, disk usage, and the term line.
 */
@Composable
private fun WebSiteRow(w: WebSite, onClick: () -> Unit) {
    val ws = LocalWeb.current
    CsCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(w.domain, color = P.ink, style = Ds.title.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, modifier = Modifier.weight(1f))
            Tag(ws.status(w.status), color = webStateColor(w.status))
        }
        // Disk usage against the limit; unlimited or zero-limit sites show usage only.
        if (!w.unlimited && w.limits.diskMb != 0L) {
            // Shows used / limit in human units from fmtMb.
            Text(ws.usage + ": " + fmtMb(w.usage.diskMb.toDouble()) + " / " + fmtMb(w.limits.diskMb.toDouble()), color = P.muted, style = Ds.body)
            // diskPct is divided by 100 to give the meter its fraction; from 90 upward the bar
            // turns to the warning colour.
            Meter((w.usage.diskPct / 100).toFloat(), if (w.usage.diskPct >= 90) P.warn else P.acc)
        } else {
            Text(ws.usage + ": " + fmtMb(w.usage.diskMb.toDouble()) + " · " + ws.unlimited, color = P.muted, style = Ds.body)
        }
        // Term line, highlighted when expired or three days or fewer remain.
        val line = termLine(w, ws)
        // A missing daysLeft counts as 99, so it colours the line only when the site is expired.
        // daysLeft 3 gives warn, 4 gives muted.
        val c = if (!w.hasTerm) P.muted else if (w.expired || (w.daysLeft ?: 99) <= 3) P.warn else P.muted
        Text(line, color = c, style = Ds.caption)
    }
}

/**
 * From 1024 MB the value is shown in GB with one decimal and a comma, so 1536 gives "1,5" GB.
 * Below that it rounds to whole MB, so 1023.6 prints as "1024" MB.
 */
fun fmtMb(mb: Double): String = if (mb >= 1024) "%.1f ГБ".format(mb / 1024).replace('.', ',') else "%.0f МБ".format(mb)

/**
 * Chooses the term text, first rule winning. A free site gets the free text. A term with an expiry
 * date gets the grace deadline if the site is on credit, else the until date. Anything else,
 * including a term with no expiry date, gets the no-term text.
 */
fun termLine(x: WebSite, w: WebS): String {
    if (x.free) return w.freeSite
    if (x.hasTerm && x.expiresAt != null) {
        // On credit: show the grace deadline instead of the term.
        if (x.onCredit && x.graceUntil != null) return w.onCredit(fmtDate(x.graceUntil))
        // Days left is appended only while not expired. With daysLeft 5 the result is the until
        // text, " · ", then the days text; an expired site gets the until text alone.
        return listOfNotNull(w.until(fmtDate(x.expiresAt)), x.daysLeft?.takeIf { !x.expired }?.let { w.daysLeft(it) })
            .joinToString(" · ")
    }
    return w.noTerm
}

// -------------------- Site card ----------------------------------

@Composable
fun WebSiteScreen(id: Long, onBack: () -> Unit, onTopUp: () -> Unit) {
    // Detail screen for one site. WebSiteVM supplies the site, balance, a busy tag, a new password
    // and a gone flag. Actions are confirmed through the ask pair or a dedicated dialog, and their
    // results arrive through message and fail.
    val s = LocalStrings.current
    val ws = LocalWeb.current
    val ctx = LocalContext.current
    // The key includes the id, so each site gets its own view model instance, built with that id
    // by the factory.
    val vm: WebSiteVM = viewModel(key = "web-$id") { WebSiteVM(id) }
    val site by vm.site.collectAsState()
    val err by vm.error.collectAsState()
    val balance by vm.balance.collectAsState()
    val busy by vm.busy.collectAsState()
    val password by vm.password.collectAsState()
    val gone by vm.gone.collectAsState()
    val lang by App.instance.session.lang.collectAsState()
    val snack = remember { SnackbarHostState() }
    val topUpLabel = LocalMon.current.topUp
    // The question to confirm and the action that follows a yes.
    var ask by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Open state of the resize sheet; the sheet is closed by resetting it.
    var resizing by remember { mutableStateOf(false) }
    // Open state of the delete dialog.
    var deleting by remember { mutableStateOf(false) }

    // Reruns whenever the screen is given a different id.
    LaunchedEffect(id) { loadWebSiteScreen(vm) }
    // A site that is no longer there (deleted, or its subscription ended) leaves the screen.
    LaunchedEffect(gone) { if (gone) onBack() }
    // Clearing before showing lets the same text be set and shown again later. showSnackbar
    // suspends until the snackbar leaves, so messages are shown one at a time.
    LaunchedEffect(Unit) { vm.message.collect { m -> if (m != null) { vm.message.value = null; snack.showSnackbar(m) } } }
    LaunchedEffect(Unit) {
        // Failures are consumed the same way: cleared first, then shown.
        vm.fail.collect { e ->
            if (e == null) return@collect
            vm.fail.value = null
            // Insufficient funds: offer the balance, as ordering does.
            if ((e as? ApiException)?.code == "no_funds") {
                val res = snack.showSnackbar(e.message.ifBlank { ws.noFunds }, actionLabel = topUpLabel, duration = SnackbarDuration.Long)
                if (res == SnackbarResult.ActionPerformed) onTopUp()
            } else snack.showSnackbar(errorText(e, s))
        }
    }

    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            val w = site
            // The refresh action appears only once a site is loaded; until then the title is
            // empty.
            TopBar(w?.domain ?: "", onBack) { if (w != null) SquareIcon(Icons.Default.Refresh, ws.sync) { vm.sync() } }
            // busy names the running action ("renew", "credit", "ftp", "login", "panel",
            // "delete"). Any value shows this bar, and each button spins only for its own tag.
            if (busy != null) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = P.acc, trackColor = P.line)
            when {
                // Once a site is loaded, a later error does not replace its content.
                w == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.load() }
                w == null -> Column(Modifier.padding(Ds.s4)) { Skeleton(WebScreensComposables.skeletonLineLambda); SkServers() }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    // Amounts on this screen are always formatted as UZS in the session language.
                    val money = { sum: Double -> fmtMoney(sum, "UZS", lang) }
                    // pending and deleting count as not running, which hides renew, credit and
                    // delete.
                    val running = w.status != "pending" && w.status != "deleting"
                    CsCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(w.domain, color = P.ink, style = Ds.title.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                            Tag(ws.status(w.status), color = webStateColor(w.status))
                        }
                        Text(termLine(w, ws), color = if (w.expired) P.warn else P.muted, style = Ds.caption)
                        // The open button needs a non-blank url.
                        if (w.url.isNotBlank()) Btn(ws.openSite, BtnKind.Secondary, Icons.AutoMirrored.Filled.OpenInNew, Modifier.fillMaxWidth()) { openExternal(ctx, w.url) }
                    }
                    when {
                        // Only the first matching banner is shown, so locked wins over every
                        // status; active shows none.
                        w.locked -> Banner(ws.lockedText, P.bad)
                        w.status == "pending" -> Banner(ws.creating, P.warn)
                        w.status == "deleting" -> Banner(ws.deleting, P.warn)
                        w.status == "suspended" -> Banner(ws.reason(w.suspendReason), P.bad)
                        w.status == "error" -> Banner(ws.errorHelp, P.bad)
                    }
                    // --- term: renew and credit ------------------------------------
                    if (w.hasTerm && running && !w.locked) {
                        val price = money(w.priceMonth)
                        // The tap only stores the question and the action; vm.renew runs from the
                        // confirm dialog.
                        Btn(ws.renew(price), modifier = Modifier.fillMaxWidth(), busy = busy == "renew") { ask = ws.renewQ(w.domain, price) to { vm.renew() } }
                        val c = w.credit
                        // Credit shows, in order of priority, an offer button, the date an active
                        // credit runs to, or a non-blank reason it is unavailable; otherwise
                        // nothing.
                        when {
                            c.can -> Btn(ws.credit(c.days), BtnKind.Soft, modifier = Modifier.fillMaxWidth(), busy = busy == "credit") {
                                ask = ws.creditQ(fmtDate(c.until ?: 0)) to { vm.credit() }
                            }
                            c.activeUntil != null -> Text(ws.creditActive(fmtDate(c.activeUntil)), color = P.muted, style = Ds.caption)
                            ws.creditWhy(c.why).isNotBlank() -> Text(ws.creditWhy(c.why), color = P.muted, style = Ds.caption)
                        }
                        // The balance line waits for the balance to load.
                        balance?.let { Text("${s.balance}: ${money(it)}", color = P.muted, style = Ds.caption) }
                    }
                    // --- resources ------------------------------------------------
                    SectionHeader(ws.resources, ws.resize.takeIf { w.resize != null && !w.locked }) { resizing = true }
                    // Unlike the list card, a zero disk limit still shows a meter here; only
                    // unlimited plans skip it.
                    CsCard {
                        val limit = if (w.unlimited) ws.unlimited else fmtMb(w.limits.diskMb.toDouble())
                        Text("${ws.usage}: ${fmtMb(w.usage.diskMb.toDouble())} / $limit", color = P.ink, style = Ds.body)
                        // The same fraction and 90% threshold as in the list card.
                        if (!w.unlimited) Meter((w.usage.diskPct / 100).toFloat(), if (w.usage.diskPct >= 90) P.warn else P.acc)
                        Text("${ws.domains}: ${w.limits.domains} · ${ws.dbs}: ${w.limits.db} · ${ws.mails}: ${w.limits.mail}", color = P.muted, style = Ds.caption)
                    }
                    // --- access ---------------------------------------------------
                    if (w.ftp != null || w.panel != null) SectionHeader(ws.access)
                    // Each access block appears only when the site has that access, and the header
                    // appears when either one does.
                    w.ftp?.let { a ->
                        Label(ws.ftp)
                        AccessRows(a)
                        Btn(ws.newFtp, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), busy = busy == "ftp") { ask = ws.newPassQ to { vm.resetFtp() } }
                    }
                    w.panel?.let { a ->
                        Label(ws.panel)
                        AccessRows(a)
                        Text(ws.panelShared, color = P.muted, style = Ds.caption)
                        // The success callback opens the panel url inside the app. The failure
                        // callback posts panelFail into vm.message, which the collector above
                        // shows.
                        if (w.panelOpen) Btn(ws.openPanel, modifier = Modifier.fillMaxWidth(), busy = busy == "login") {
                            vm.openPanel({ url -> openInApp(ctx, url) }) { vm.message.value = ws.panelFail }
                        }
                        // A password reset only fills vm.password, which opens the dialog at the
                        // bottom.
                        Btn(ws.newPanel, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), busy = busy == "panel") { ask = ws.newPassQ to { vm.resetPanel() } }
                    }
                    // --- events ---------------------------------------------------
                    if (w.events.isNotEmpty()) {
                        SectionHeader(ws.events)
                        Group {
                            // Each event row shows its time, with a note when an admin made the
                            // change.
                            w.events.forEachIndexed { i, e ->
                                GroupRow(null, e.msg, fmtDateTime(e.at) + if (e.byAdmin) " · ${ws.byAdmin}" else "", first = i == 0)
                            }
                        }
                    }
                    // Deletion is offered only for a running, unlocked site.
                    if (running && !w.locked) Btn(ws.delete, BtnKind.Danger, modifier = Modifier.fillMaxWidth(), busy = busy == "delete") { deleting = true }
                    // The sheet needs resize data; closing it just drops the flag.
                    if (resizing && w.resize != null) ResizeSheet(vm, w.resize, money) { resizing = false }
                    // onBack goes to vm.delete, so the view model decides when to leave the
                    // screen.
                    if (deleting) DeleteDialog(w.domain, { typed -> vm.delete(typed, onBack) }) { deleting = false }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // One dialog serves every simple confirmation, running whatever action was stored with the
    // question.
    ask?.let { (text, action) -> ConfirmDialog(text, s.yes, onConfirm = action, onDismiss = { ask = null }) }

    // The tag picks the title ("ftp" or the panel). Dismiss and OK both clear the password in the
    // view model, which closes the dialog.
    password?.let { (tag, pass) ->
        AlertDialog(
            onDismissRequest = { vm.password.value = null },
            confirmButton = { TextButton(onClick = { vm.password.value = null }, content = WebScreensComposables.okButtonLambda) },
            icon = WebScreensComposables.doneIllustrationLambda,
            title = { Text(if (tag == "ftp") ws.newFtp else ws.newPanel, color = P.ink) },
            text = {
                GroupRow(null, pass, ws.password, first = true, onClick = { copyText(ctx, ws.password, pass, false) }) {
                    Icon(Icons.Default.ContentCopy, ws.copied, tint = P.muted)
                }
            },
            containerColor = P.card,
        )
    }
}

/** Host, login and password rows of an access, each copied by a tap. */
@Composable
private fun AccessRows(a: WebAccess) {
    // Host, login and password rows for one access; tapping a row copies its value under its
    // label.
    val ctx = LocalContext.current
    val ws = LocalWeb.current
    Group {
        // Blank values are dropped before indexing, so first goes to the first row actually shown.
        listOf(ws.host to a.host, ws.login to a.login, ws.password to a.password).filter { it.second.isNotBlank() }.forEachIndexed { i, (label, v) ->
            GroupRow(null, v, label, first = i == 0, onClick = { copyText(ctx, label, v, false) }) {
                Icon(Icons.Default.ContentCopy, ws.copied, tint = P.muted, modifier = Modifier.padding(end = Ds.s2))
            }
        }
    }
}

/** The new counts, between what the site uses and the plan's most, with the price of the change from the API. */
@Composable
private fun ResizeSheet(vm: WebSiteVM, r: WebResize, money: (Double) -> String, onClose: () -> Unit) {
    // Resize picker: each change of the pick asks the view model for a quote, and confirming sends
    // the pick to vm.resize.
    val ws = LocalWeb.current
    // Starts at the current plan and lasts while the sheet stays composed; reopening the sheet
    // starts from r.cur again.
    var p by remember { mutableStateOf(r.cur) }
    var ask by remember { mutableStateOf(false) }
    val q by vm.rq.collectAsState()
    val qErr by vm.rqError.collectAsState()
    // Every change of the pick asks for a new quote.
    LaunchedEffect(p) { vm.quote(p) }
    // The quote counts only once it is for the pick on screen.
    val quote = q?.takeIf { it.next == p && p != r.cur }
    // An unchanged pick gets the same-plan text, and a positive charge shows its amount.
    // Otherwise, including a zero charge or no valid quote yet, the plain resize label is used.
    val label = when {
        p == r.cur -> ws.resizeSame
        quote != null && quote.charge > 0 -> ws.resizeCharge(money(quote.charge))
        else -> ws.resize
    }
    // The sheet's confirm is enabled only with a valid quote, and confirming just opens the dialog
    // below.
    Sheet(ws.resources, label, quote != null, onClose, { ask = true }) {
        // Each stepper runs from the floor given in r to the plan maximum. The label shows the
        // current use, so the user sees why the floor is there.
        Stepper("${ws.disk} · ${ws.used(r.used.disk)}", ws.gb(p.disk), p.disk, r.floor.disk, r.max.disk, 1) { p = p.copy(disk = it) }
        Stepper("${ws.domains} · ${ws.used(r.used.dom)}", "${p.dom}", p.dom, r.floor.dom, r.max.dom, 1) { p = p.copy(dom = it) }
        Stepper("${ws.dbs} · ${ws.used(r.used.db)}", "${p.db}", p.db, r.floor.db, r.max.db, 1) { p = p.copy(db = it) }
        Stepper("${ws.mails} · ${ws.used(r.used.mail)}", "${p.mail}", p.mail, r.floor.mail, r.max.mail, 1) { p = p.copy(mail = it) }
        quote?.let {
            Text(ws.resizeNew(money(it.monthly)), color = P.ink, style = Ds.body)
            // Shown for downsizes, as marked by the quote.
            if (it.down) Text(ws.resizeDown, color = P.muted, style = Ds.caption)
        }
        // A quote error is shown inside the sheet.
        qErr?.let { Text(it, color = P.bad, style = Ds.caption) }
    }
    // Confirming sends the pick and closes the sheet in one step.
    if (ask && quote != null) ConfirmDialog(ws.resizeQ(money(quote.charge)), ws.resize, onConfirm = { vm.resize(p); onClose() }, onDismiss = { ask = false })
}

/** Deleting asks for the site's address, typed out, before the button works. */
@Composable
private fun DeleteDialog(domain: String, onDelete: (String) -> Unit, onDismiss: () -> Unit) {
    // Guarded deletion: confirm is disabled until the typed text matches the site's domain.
    val s = LocalStrings.current
    val ws = LocalWeb.current
    // Starts empty on each opening.
    var typed by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ws.delete, color = P.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
                Text(ws.deleteWarn(domain), color = P.ink, style = Ds.body)
                // Matching trims the text and ignores case, so " Example.com" enables delete for
                // "example.com". The trimmed text is what onDelete receives, and the dialog closes
                // right after.
                OutlinedTextField(typed, { typed = it }, label = { Text(ws.deleteType) }, singleLine = true, shape = Ds.rControl,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            }
        },
        confirmButton = {
            TextButton(onClick = { onDelete(typed.trim()); onDismiss() }, enabled = typed.trim().equals(domain, ignoreCase = true)) {
                // Drawn in the danger colour so it stands apart from cancel.
                Text(ws.delete, color = P.bad)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel, color = P.muted) } },
        containerColor = P.card,
    )
}
