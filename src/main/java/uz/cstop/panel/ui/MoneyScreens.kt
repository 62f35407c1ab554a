/*
 * Builds the three money screens (balance, key shop and purchases) and the masked key row that the
 * shop and purchases share. Each screen reads its own view model's state flows through
 * collectAsState. It shows an error box when there is no data and an error, a skeleton while there
 * is no data, and the content otherwise. Loading starts from lifecycle resume. One-shot messages
 * arrive as a nullable flow value that the screen clears before showing a snackbar. Dialogs open
 * whenever a nullable value (the chosen invoice, the product awaiting confirmation, the finished
 * purchase) is set, and close when it is set back to null.
 */
package uz.cstop.panel.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.filterNotNull
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.Invoice
import uz.cstop.panel.data.Product
import uz.cstop.panel.data.maskKey

/**
 * The balance (route `balance`): the top-up on the site, then the invoices and the money moves,
 * each list with its own "more". An invoice opens with its details; [onShop] opens the key shop.
 */
@Composable
fun BalanceScreen(onBack: () -> Unit, onShop: () -> Unit) {
    val s = LocalStrings.current
    val m = LocalMon.current
    val look = LocalLook.current
    val ctx = LocalContext.current
    val lang by App.instance.session.lang.collectAsState()
    val vm: BalanceVM = viewModel()
    val data by vm.data.collectAsState()
    val error by vm.error.collectAsState()
    val invoices by vm.invoices.collectAsState()
    val moves by vm.moves.collectAsState()
    val invoicesMore by vm.invoicesMore.collectAsState()
    val movesMore by vm.movesMore.collectAsState()
    val loadingMore by vm.loadingMore.collectAsState()
    val opening by vm.opening.collectAsState()
    val invoice by vm.invoice.collectAsState()
    val snack = remember { SnackbarHostState() }
    var sum by rememberSaveable { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Loads on entry and on every return to the app; back from the top-up page it loads once more
    // a few seconds later, when the payment has had time to arrive.
    LaunchedEffect(vm) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { balanceAutoLoad(vm) } }
    // The value is reset to null before the snackbar is shown, so a later error equal to this one
    // still changes the state flow and is shown again. Because showSnackbar suspends until the
    // snackbar is dismissed, messages that arrive meanwhile wait their turn.
    LaunchedEffect(vm) { vm.toast.filterNotNull().collect { vm.toast.value = null; snack.showSnackbar(errorText(it, s)) } }

    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(m.balance, onBack)
            // The data is copied into a local so the non-null branch can smart-cast it; the
            // delegated property cannot be smart-cast.
            val d = data
            when {
                // error is a delegated property and cannot be smart-cast, so the !! relies on the
                // non-null check in this same branch condition.
                d == null && error != null -> ErrorBox(errorText(error!!, s)) { vm.load() }
                d == null -> Skeleton(MoneyScreensComposables.labelValueSkeleton)
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    // Every amount on the balance page is formatted in the balance's currency and
                    // the current language, except invoice amounts, which use the invoice's own
                    // currency.
                    val money = { v: Double -> fmtMoney(v, d.currency, lang) }
                    SectionHero(look.balanceSub, null, R.drawable.ill_wallet, eyebrow = money(d.balance), label = m.balance)
                    // The top-up card and the shop row below it appear only while Pay.on is true.
                    if (Pay.on) CsCard {
                        Text(m.topUp, color = P.ink, style = Ds.title)
                        if (!d.topup.enabled) Text(m.topUpOff, color = P.muted, style = Ds.body)
                        else {
                            // n is null for an empty field. The field holds at most 12 digits, so
                            // toLongOrNull cannot overflow a Long here.
                            val n = sum.toLongOrNull()
                            // The range is inclusive at both ends. For example, with min 1000 and
                            // max 500000, "500" gives fits false, so the field shows an error and
                            // the button is disabled. An empty field also gives fits false but
                            // shows no error, because isError also requires a non-empty sum.
                            val fits = n != null && n in d.topup.min..d.topup.max
                            // Every edit keeps only the digits and cuts the text to 12 characters,
                            // so pasted text like "1 000" becomes "1000".
                            OutlinedTextField(
                                sum, { v -> sum = v.filter(Char::isDigit).take(12) }, Modifier.fillMaxWidth(),
                                label = { Text(m.topUpSum) }, isError = sum.isNotEmpty() && !fits, singleLine = true,
                                supportingText = { Text(m.topUpRange(money(d.topup.min.toDouble()), money(d.topup.max.toDouble()))) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = Ds.rControl,
                            )
                            Text(m.topUpHint, color = P.muted, style = Ds.caption)
                            // The !! on n relies on fits being true only when n is non-null. The
                            // button shows the chosen sum only once it is in range. While opening
                            // is true it shows busy, and the view model receives a callback that
                            // opens the returned URL in the app.
                            Btn(if (fits) m.topUpGo(money(n!!.toDouble())) else m.topUp, enabled = fits, busy = opening,
                                modifier = Modifier.fillMaxWidth()) { vm.topUp(n!!) { url -> openInApp(ctx, url) } }
                        }
                    }
                    if (Pay.on) Group {
                        GroupRow(Icons.Filled.ShoppingBag, m.shop, m.shopHint, tint = ownerTint, iconBg = ownerBg, first = true, onClick = onShop)
                    }
                    // The history header's link asks the view model for a site URL for the balance
                    // page and opens it in the app.
                    SectionHeader(m.history, m.openOnSite) { vm.openOnSite("/cabinet/balance") { url -> openInApp(ctx, url) } }
                    // The count comes from the server total, which can be larger than the number
                    // of invoices loaded so far.
                    Label("${m.invoicesTitle} · ${m.invoices(d.invoices.total)}")
                    if (invoices.isEmpty()) Text(look.emptyInvoices, color = P.muted, style = Ds.body)
                    else Group {
                        invoices.forEachIndexed { i, inv ->
                            GroupRow(Icons.AutoMirrored.Filled.ReceiptLong, "${m.invoiceN(inv.id)} · ${fmtMoney(inv.amount, inv.currency, lang)}",
                                "${m.st(inv.st)} · ${fmtDateTime(inv.createdAt)}", tint = stateColor(inv), first = i == 0,
                                onClick = { vm.openInvoice(inv) })
                        }
                    }
                    // loadingMore names the list being extended ("inv" or "log") and is null when
                    // neither is loading. Both more buttons stay disabled while either list loads,
                    // and only the loading one shows busy.
                    if (invoicesMore) Btn(m.more, BtnKind.Secondary, enabled = loadingMore == null, busy = loadingMore == "inv",
                        modifier = Modifier.fillMaxWidth()) { vm.moreInvoices() }
                    Label("${m.movesTitle} · ${m.moves(d.log.total)}")
                    if (moves.isEmpty()) EmptyState(R.drawable.ill_receipt, look.emptyMoves, look.emptyMovesText)
                    else Group {
                        moves.forEachIndexed { i, mv ->
                            val plus = mv.amount > 0
                            // A move with a blank label is titled by its method name instead.
                            GroupRow(if (plus) Icons.Filled.Add else Icons.Filled.Remove, mv.label.ifBlank { m.method(mv.method) },
                                "${m.method(mv.method)} · ${fmtDateTime(mv.at)}\n${m.beforeAfter(money(mv.before), money(mv.after))}",
                                tint = if (plus) P.ok else P.muted, first = i == 0) {
                                // A plus sign is added only to positive amounts; any other amount
                                // is shown exactly as formatted.
                                Text((if (plus) "+" else "") + money(mv.amount), color = if (plus) P.ok else P.ink, style = Ds.bodyStrong)
                            }
                        }
                    }
                    if (movesMore) Btn(m.more, BtnKind.Secondary, enabled = loadingMore == null, busy = loadingMore == "log",
                        modifier = Modifier.fillMaxWidth()) { vm.moreMoves() }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // The details dialog shows whenever the view model holds an invoice. Dismissing it and
    // pressing OK both clear that invoice.
    invoice?.let { inv ->
        AlertDialog(
            onDismissRequest = { vm.invoice.value = null },
            title = { Text(m.invoiceN(inv.id), color = P.ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Ds.s2)) {
                    Text(fmtMoney(inv.amount, inv.currency, lang), color = P.ink, style = Ds.h2)
                    Text("${m.st(inv.st)} · ${m.system(inv.system)}", color = stateColor(inv), style = Ds.bodyStrong)
                    if (inv.description.isNotBlank()) Text(inv.description, color = P.ink, style = Ds.body)
                    Text("${m.created}: ${fmtDateTime(inv.createdAt)}", color = P.muted, style = Ds.caption)
                    inv.paidAt?.let { Text("${m.paidAt}: ${fmtDateTime(it)}", color = P.muted, style = Ds.caption) }
                    if (inv.items.isNotEmpty()) Label(m.items)
                    inv.items.forEach { item ->
                        val what = listOfNotNull(m.service(item.service), item.serverId?.let(m.monServer), item.days.takeIf { it > 0 }?.let(m.days))
                        Text("${what.joinToString(" · ")} — ${fmtMoney(item.amount, inv.currency, lang)}", color = P.ink, style = Ds.body)
                        // A null appliedAt means the item has not been applied yet.
                        Text(item.appliedAt?.let { "${m.applied} · ${fmtDateTime(it)}" } ?: m.notApplied, color = P.muted, style = Ds.caption)
                    }
                }
            },
            confirmButton = { TextButton({ vm.invoice.value = null }, content = MoneyScreensComposables.okButtonText) },
            containerColor = P.card,
        )
    }
}

/**
 * Only "paid" and "pending" get their own colours; every other status is muted.
 */
private fun stateColor(i: Invoice) = when (i.st) { "paid" -> P.ok; "pending" -> P.warn; else -> P.muted }

/**
 * The key shop (route `shop`): the products with price and stock beside the balance. A purchase
 * is confirmed first and then shows its key; one that finds too little on the balance offers
 * [onBalance] to top it up.
 */
@Composable
fun ShopScreen(onBack: () -> Unit, onBalance: () -> Unit, onPurchases: () -> Unit) {
    val s = LocalStrings.current
    val m = LocalMon.current
    val look = LocalLook.current
    val ctx = LocalContext.current
    val lang by App.instance.session.lang.collectAsState()
    val vm: ShopVM = viewModel()
    val items by vm.items.collectAsState()
    val balance by vm.balance.collectAsState()
    val error by vm.error.collectAsState()
    val buying by vm.buying.collectAsState()
    val ready by vm.ready.collectAsState()
    val snack = remember { SnackbarHostState() }
    // Holds the product waiting for confirmation. This is plain remember, not rememberSaveable, so
    // an open confirmation does not survive a configuration change.
    var ask by remember { mutableStateOf<Product?>(null) }

    // Loads on entry and on every return, e.g. from the top-up, so the balance is fresh.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }
    LaunchedEffect(vm) {
        vm.fail.filterNotNull().collect { e ->
            vm.fail.value = null
            // A purchase error with the code "no_funds" gets a long snackbar with a top-up action,
            // and tapping that action goes to the balance through onBalance. Any other error gets
            // a plain snackbar.
            if ((e as? ApiException)?.code != "no_funds") snack.showSnackbar(errorText(e, s))
            else if (snack.showSnackbar(m.noFunds, m.topUp, duration = SnackbarDuration.Long) == SnackbarResult.ActionPerformed) onBalance()
        }
    }

    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(m.shop, onBack)
            val list = items
            when {
                list == null && error != null -> ErrorBox(errorText(error!!, s)) { vm.load() }
                list == null -> Skeleton(MoneyScreensComposables.threeCardSkeleton)
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    val b = balance
                    // Until the balance has loaded, the hero shows no amount and no label.
                    SectionHero(m.shop, look.shopSub, R.drawable.ill_shop, eyebrow = b?.let { fmtMoney(it.balance, it.currency, lang) },
                        label = b?.let { m.balance }, color = ownerTint) {
                        Row(horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
                            Btn(m.topUp, BtnKind.Secondary, Icons.Filled.Add, Modifier.weight(1f), onClick = onBalance)
                            Btn(m.myPurchases, BtnKind.Secondary, Icons.Filled.Key, Modifier.weight(1f), onClick = onPurchases)
                        }
                    }
                    // With an empty list only the empty state shows, because the loop below then
                    // draws nothing.
                    if (list.isEmpty()) EmptyState(R.drawable.ill_shop, look.emptyShop)
                    list.forEach { p ->
                        CsCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(p.title, Modifier.weight(1f), color = P.ink, style = Ds.title)
                                Tag(if (p.inStock) m.inStock else m.outOfStock, if (p.inStock) P.ok else P.muted)
                            }
                            if (p.subtitle.isNotBlank()) Text(p.subtitle, color = P.muted, style = Ds.body)
                            if (p.description.isNotBlank()) Text(p.description, color = P.muted, style = Ds.caption)
                            // buying holds the slug of the product being bought. While any
                            // purchase runs, every buy button is disabled and only that product's
                            // button shows busy. Out-of-stock products cannot be bought at all. A
                            // tap only opens the confirmation.
                            Btn(m.buy(fmtMoney(p.price, p.currency, lang)), enabled = p.inStock && buying == null,
                                busy = buying == p.slug, modifier = Modifier.fillMaxWidth()) { ask = p }
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    ask?.let { p ->
        val price = fmtMoney(p.price, p.currency, lang)
        // The question shows the price and the current balance in the product's currency. The
        // balance falls back to 0.0 when it has not loaded.
        ConfirmDialog(m.buyQ(p.title, price, fmtMoney(balance?.balance ?: 0.0, p.currency, lang)), m.buy(price),
            onConfirm = { vm.buy(p) }, onDismiss = { ask = null })
    }
    // ready holds the finished purchase. Its key can still be blank, and then a "no key yet" note
    // replaces the key row.
    ready?.let { pur ->
        AlertDialog(
            onDismissRequest = { vm.ready.value = null },
            icon = MoneyScreensComposables.doneImage,
            title = { Text(m.ready, color = P.ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Ds.s2)) {
                    Text(m.bought, color = P.ink, style = Ds.body)
                    if (pur.key.isBlank()) Text(m.noKeyYet, color = P.muted, style = Ds.body)
                    else {
                        KeyRow(pur.key)
                        Text(m.activate, color = P.muted, style = Ds.caption)
                    }
                }
            },
            confirmButton = { TextButton({ vm.ready.value = null }, content = MoneyScreensComposables.okButtonText) },
            dismissButton = {
                // The key is activated on the site, where the user is signed in through the web link.
                TextButton({ vm.openOnSite("/cabinet/purchases") { url -> openInApp(ctx, url) } }) { Text(m.openOnSite) }
            },
            containerColor = P.card,
        )
    }
}

/** My purchases (route `purchases`): the bought keys, masked until shown, with a way back to [onShop]. */
@Composable
fun PurchasesScreen(onBack: () -> Unit, onShop: () -> Unit) {
    val s = LocalStrings.current
    val m = LocalMon.current
    val look = LocalLook.current
    val lang by App.instance.session.lang.collectAsState()
    val vm: PurchasesVM = viewModel()
    val items by vm.items.collectAsState()
    val error by vm.error.collectAsState()

    // Reloads on every resume, so keys that arrive later show up when the user comes back.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(m.myPurchases, onBack)
        val list = items
        when {
            list == null && error != null -> ErrorBox(errorText(error!!, s)) { vm.load() }
            list == null -> Skeleton(MoneyScreensComposables.twoCardSkeleton)
            // An empty list gets a full-screen empty state whose button leads to the shop.
            list.isEmpty() -> EmptyState(R.drawable.ill_purchases, look.emptyPurchases, look.emptyPurchasesText,
                m.shop, Icons.Filled.ShoppingBag, onShop)
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                SectionHero(m.myPurchases, look.purchasesSub, R.drawable.ill_purchases) {
                    Btn(m.shop, BtnKind.Secondary, Icons.Filled.ShoppingBag, Modifier.fillMaxWidth(), onClick = onShop)
                }
                list.forEach { p ->
                    CsCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.title, Modifier.weight(1f), color = P.ink, style = Ds.title)
                            Text(fmtMoney(p.price, p.currency, lang), color = P.muted, style = Ds.body)
                        }
                        // Blank parts are dropped, so a purchase without a game shows only its
                        // date, with no leading separator.
                        Text(listOf(p.game, fmtDateTime(p.boughtAt)).filter { it.isNotBlank() }.joinToString(" · "), color = P.muted, style = Ds.caption)
                        if (p.key.isBlank()) Text(m.noKeyYet, color = P.muted, style = Ds.body) else KeyRow(p.key)
                    }
                }
            }
        }
    }
}

/** A product key, masked until the user shows it, and its copy button. */
@Composable
private fun KeyRow(key: String) {
    val m = LocalMon.current
    val ctx = LocalContext.current
    // The flag is keyed on the key, so a different key starts out masked again.
    var shown by remember(key) { mutableStateOf(false) }
    Label(m.key)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (shown) key else maskKey(key), Modifier.weight(1f), color = P.ink, style = Ds.bodyStrong, fontFamily = FontFamily.Monospace)
        // Once the key is shown, the show button disappears; nothing here masks it again.
        if (!shown) TextButton({ shown = true }) { Text(m.show, color = P.acc) }
        TextButton({
            // The full key is copied even while it is masked on screen.
            copyText(ctx, m.key, key, false)
            Toast.makeText(ctx, m.copied, Toast.LENGTH_SHORT).show()
        }) { Text(m.copy, color = P.acc) }
    }
}
