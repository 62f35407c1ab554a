/*
 * Runs a multi-step Compose wizard for ordering a server: choose a game, a build, resources and
 * billing period, then a location and name, then review a priced summary and pay from the account
 * balance. All selections and loaded data live in OrderVM. The screen collects its catalog, quote,
 * paying, error and created flows and writes choices back into its properties. After each resource
 * or period change it calls requote so the quote follows the selection. The local step counter
 * runs from 1 to 5, but the game step is skipped when the catalog has only one game. Payment goes
 * through a confirmation dialog, and a non-null created id triggers a snackbar and then onCreated.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.App
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * onBack is called when back is pressed on the first visible step, and onCreated receives the id
 * emitted by the view model's created flow.
 */
@Composable
fun OrderScreen(onBack: () -> Unit, onCreated: (Long) -> Unit) {
    val s = LocalStrings.current
    val sec = LocalSec.current
    val ctx = LocalContext.current
    // Language is collected as state so every fmtMoney call recomposes when it changes.
    val lang by App.instance.session.lang.collectAsState()
    val vm: OrderVM = viewModel()
    val catalog by vm.catalog.collectAsState()
    val loadError by vm.error.collectAsState()
    val quote by vm.quote.collectAsState()
    val paying by vm.paying.collectAsState()
    val payError by vm.payError.collectAsState()
    val created by vm.created.collectAsState()

    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Step always starts at 1, even for single-game catalogs; the effect inside the available
    // branch raises it to firstStep.
    var step by remember { mutableStateOf(1) }
    // True while the pay confirmation dialog at the bottom of this function should be shown.
    var confirm by remember { mutableStateOf(false) }

    // Keyed on created, so it reruns only when the value changes. showSnackbar suspends until the
    // message is dismissed or times out, so onCreated runs only after the user has seen the
    // message.
    LaunchedEffect(created) {
        val id = created
        if (id != null) {
            snack.showSnackbar(sec.orderDone)
            onCreated(id)
        }
    }
    // A null error does nothing; each new error value shows its localized text once.
    LaunchedEffect(payError) { payError?.let { e -> snack.showSnackbar(errorText(e, s)) } }

    // A catalog that is still loading counts as zero games, so multi is false until it arrives.
    val catalogSize = catalog?.games?.size ?: 0
    val multi = catalogSize > 1
    // Game choice (step 1) is shown only when there is more than one game
    val firstStep = if (multi) 1 else 2
    val totalSteps = if (multi) 5 else 4
    // Maps the internal step to the number shown to the user, e.g. with one game firstStep is 2,
    // so step 2 shows as 1 of 4 and step 5 as 4 of 4.
    val stepNo = step - firstStep + 1

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            // Back moves one step down until the first visible step; there it leaves the screen.
            TopBar(sec.orderTitle, { if (step > firstStep) step-- else onBack() })

            val cat = catalog
            when {
                // The error box appears only when no catalog is loaded; its retry calls vm.load
                // again.
                cat == null && loadError != null -> ErrorBox(errorText(loadError!!, s)) { vm.load() }
                cat == null -> SkOrder()
                // An unavailable catalog shows the server's reason, or a generic message when that
                // reason is blank.
                !cat.available || cat.games.isEmpty() ->
                    Text(cat.why.ifBlank { sec.orderUnavailable },
                        Modifier.padding(Ds.s4), color = P.muted)
                else -> {
                    // Keyed on firstStep, so it also corrects the step if the game count changes
                    // after load.
                    LaunchedEffect(firstStep) { if (step < firstStep) step = firstStep }
                    // progress
                    Column(Modifier.padding(horizontal = Ds.s4)) {
                        Text(sec.step(stepNo, totalSteps), color = P.acc,
                            fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(Ds.s1)) {
                            // One bar segment per visible step, with segments before the current
                            // position highlighted, e.g. stepNo 2 of 4 fills the first two.
                            repeat(totalSteps) { i ->
                                Box(Modifier.weight(1f).height(3.dp).background(
                                    if (i < stepNo) P.acc else P.line,
                                    RoundedCornerShape(2.dp)))
                            }
                        }
                    }

                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(Ds.s4),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // From this point vm.game must already be set whenever the catalog is
                        // available; the !! throws otherwise.
                        val g = vm.game!!
                        when (step) {
                            1 -> {
                                ScreenTitle(sec.chooseGame)
                                cat.games.forEach { og ->
                                    Choice(og.plan, og.game, null,
                                        vm.game?.id == og.id, false) { vm.pickGame(og) }
                                }
                            }
                            2 -> {
                                ScreenTitle(sec.chooseBuild)
                                Text(sec.buildLater, color = P.muted, fontSize = 14.sp)
                                // The build is tracked by its index in vm.choices(g), so the
                                // summary reads the same list at that index.
                                vm.choices(g).forEachIndexed { i, c ->
                                    val detail = listOf(c.hint, c.desc).filter { it.isNotBlank() }
                                        .joinToString("\n")
                                    Choice(c.title, detail,
                                        if (c.recommended) sec.recommended else null,
                                        vm.build == i, true) {
                                        vm.build = i
                                    }
                                }
                            }
                            3 -> {
                                ScreenTitle(sec.resources)
                                val l = g.limits
                                // Each limits list gives the minimum at index 0 and the maximum at
                                // index 1. A missing entry falls back to 12–32 slots or 512–2048
                                // MB; RAM and disk use the step sizes from the limits.
                                Stepper(sec.slots, "${vm.slots}", vm.slots,
                                    l.slots.firstOrNull() ?: 12, l.slots.getOrNull(1) ?: 32, 1) {
                                    vm.slots = it; vm.requote()
                                }
                                Stepper(sec.ram, "${vm.ram} MB", vm.ram,
                                    l.ram.firstOrNull() ?: 512, l.ram.getOrNull(1) ?: 2048, l.ramStep) {
                                    vm.ram = it; vm.requote()
                                }
                                Stepper(sec.disk, "${vm.disk} MB", vm.disk,
                                    l.disk.firstOrNull() ?: 512, l.disk.getOrNull(1) ?: 2048, l.diskStep) {
                                    vm.disk = it; vm.requote()
                                }
                                // The period picker appears only when there is a real choice; with
                                // one period vm.months keeps its current value.
                                if (cat.periods.size > 1) {
                                    Label(sec.period)
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        cat.periods.forEach { p ->
                                            Box(Modifier.weight(1f)) {
                                                // The selected period is drawn in accent colour with
                                                // white text, and the others in card colour with ink
                                                // text.
                                                PillButton(sec.months(p), null,
                                                    if (vm.months == p) P.acc
                                                    else P.card2,
                                                    if (vm.months == p) Color.White
                                                    else P.ink,
                                                    true, Modifier.fillMaxWidth()) {
                                                    vm.months = p; vm.requote()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            4 -> {
                                ScreenTitle(sec.location)
                                // A location is selected by id; its lowercased country code is
                                // passed to Choice as an extra argument.
                                cat.locations.forEach { l ->
                                    Choice(l.name, null, null, vm.location == l.id, false,
                                        l.country.lowercase()) { vm.location = l.id }
                                }
                                Spacer(Modifier.height(6.dp))
                                Label(sec.serverName)
                                // Input is cut to its first 64 characters, so longer pasted text
                                // is silently truncated.
                                OutlinedTextField(
                                    vm.name, { vm.name = it.take(64) },
                                    modifier = Modifier.fillMaxWidth(),
                                    supportingText = { Text(sec.serverNameHint, color = P.muted) },
                                    singleLine = true, shape = Ds.rControl
                                )
                            }
                            else -> {
                                ScreenTitle(sec.summary)
                                // vm.build must be a valid index into the choices list for the
                                // current game, or this lookup throws.
                                val c = vm.choices(g)[vm.build]
                                CsCard {
                                    SummaryRow(sec.serverName, vm.name)
                                    SummaryRow(sec.chooseBuild, c.title)
                                    SummaryRow(sec.resources, "${vm.slots} · ${vm.ram} MB · ${vm.disk} MB")
                                    SummaryRow(sec.period, sec.months(vm.months))
                                    // An unknown location id shows an empty value rather than
                                    // failing.
                                    SummaryRow(sec.location, cat.locations.find { it.id == vm.location }?.name ?: "")
                                }
                                val q = quote
                                if (q == null) Skeleton { } else CsCard {
                                    Label(sec.total)
                                    Text(fmtMoney(q.price, "UZS", lang), color = P.ink,
                                        fontSize = 28.sp, fontWeight = FontWeight.Bold)
                                    // The full price and discount line appears only when the quote
                                    // is below the undiscounted price.
                                    if (q.full > q.price) {
                                        Text(fmtMoney(q.full, "UZS", lang) + " " + sec.fullPrice +
                                                " · " + sec.discount(q.discountPct),
                                            color = P.muted, fontSize = 12.sp)
                                    }
                                    Text(sec.yourBalance + ": " + fmtMoney(cat.balance, "UZS", lang),
                                        color = P.muted, fontSize = 14.sp)
                                    if (cat.balance < q.price) {
                                        // The shortfall is rounded up to a whole amount, e.g.
                                        // price 50000.5 with balance 20000 gives 30000.5, so 30001
                                        // is requested.
                                        val need = ceil(q.price - cat.balance).toLong()
                                        Text(sec.notEnough(fmtMoney(need.toDouble(), "UZS", lang)),
                                            color = P.warn, fontWeight = FontWeight.SemiBold)
                                        PillButton(sec.topUpOnSite, null, P.card2,
                                            P.ink, true,
                                            Modifier.fillMaxWidth()) {
                                            // The top-up link is opened in the screen's coroutine
                                            // scope, and the snackbar host is passed for feedback.
                                            scope.launch { openTopUpLink(ctx, need, snack, s) }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // footer
                    val canNext = if (step == 4) vm.name.isNotBlank() && vm.location != 0L
                                  else vm.game != null
                    // canNext on step 4 needs a non-blank name and a non-zero location. On the
                    // other steps it only needs a selected game, so the build and resource steps
                    // are never blocked by this check.
                    Box(Modifier.navigationBarsPadding().padding(Ds.s4)) {
                        if (step < 5) {
                            PillButton(sec.next,
                                Icons.AutoMirrored.Filled.ArrowForward,
                                P.card2, P.ink,
                                canNext, Modifier.fillMaxWidth()) { step++ }
                        } else {
                            val q = quote
                            // If orderPay returns null the label falls back to the total caption.
                            // The button is enabled only when a quote exists and the balance
                            // covers its price, and it opens the dialog rather than paying
                            // directly.
                            PillButton(
                                if (q == null) sec.total else sec.orderPay(fmtMoney(q.price, "UZS", lang)) ?: sec.total,
                                null, P.acc, Color.White,
                                q != null && cat.balance >= q.price,
                                Modifier.fillMaxWidth(), paying) { confirm = true }
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    if (confirm) {
        // While no quote is present the function returns early here, so the dialog stays hidden
        // even if confirm is true.
        val q = quote ?: return
        ConfirmDialog(
            sec.orderConfirm(vm.name.trim(), fmtMoney(q.price, "UZS", lang)),
            sec.orderPay(fmtMoney(q.price, "UZS", lang)),
            onConfirm = { vm.pay() }, onDismiss = { confirm = false }
        )
    }
}

/**
 * The label column has a fixed 120 dp width, so values line up across summary rows.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row {
        Text(label, Modifier.width(120.dp), color = P.muted, fontSize = 14.sp)
        Text(value, color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
