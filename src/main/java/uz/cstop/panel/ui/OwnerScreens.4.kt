package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.ceil

@Composable
fun BillingScreen(
    vm: SectionVM,
    onNavigate: (ScreenRoute) -> Unit = {},
) {
    val scr = LocalStrings.current.screen
    val st by vm.billing.collectAsState()
    // Action currently being processed; buttons are disabled while it is set.
    val busyAction by vm.billingBusy.collectAsState()
    // Action the user picked and that still waits to be carried out.
    var pendingAction by remember { mutableStateOf<String?>(null) }
    var topUpBusy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.loadBilling() }
    Screen(title = scr.billing, section = RootSection.Settings, onNavigate = onNavigate) {
        val info = st.info
        // Without info, the loader shows only while no error is set; once an error arrives, this
        // card area stays empty.
        if (info == null) {
            if (st.error == null) Loader()
        } else {
            val sections = LocalStrings.current.sections
            val sec = LocalStrings.current.sections.billingLabels
            val priceText = money(info.priceMonth)
            CsCard(title = sec.title, icon = Icons.Filled.WidgetsCard) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f)) {
                        Label(sec.priceMonth)
                        Text(priceText, color = P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    // The full price and discount appear only when the full price exceeds the
                    // current one.
                    if (info.fullMonth > info.priceMonth) {
                        Text(money(info.fullMonth) + " · −" + info.discountPct + "%", color = P.muted, fontSize = 12.sp)
                    }
                }
                info.discountUntil?.let {
                    Text("${sec.discountUntil} ${fmtDate(it)}", color = P.muted, fontSize = 12.sp)
                }
                if (info.discountDropsOnChange) {
                    Text(sec.discountDrops, color = P.warn, fontSize = 12.sp)
                }
                Text("${sec.balance}: ${money(info.balance)}", color = P.muted, fontSize = 14.sp)
                if (Pay.on) {
                    // Renewal is offered only when the balance covers a full month; otherwise the
                    // top-up for the difference is shown instead.
                    if (info.balance >= info.priceMonth) {
                        PillButton(
                            sec.renew(priceText),
                            null,
                            P.acc,
                            Color.White,
                            enabled = busyAction == null,
                            modifier = Modifier.fillMaxWidth(),
                            busy = busyAction == "renew",
                            onClick = { pendingAction = "renew" },
                        )
                    } else {
                        // Shortfall is rounded up to a whole unit so the top-up always covers the
                        // price, e.g. price 100.5 and balance 40 give 60.5, which becomes 61.
                        val short = ceil(info.priceMonth - info.balance).toLong()
                        Text(sections.notEnough(money(short.toDouble())), color = P.warn, fontSize = 12.sp)
                        PillButton(
                            "${scr.topUp} · ${money(short.toDouble())}",
                            null,
                            P.acc,
                            Color.White,
                            enabled = true,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                scope.launch {
                                    // The button stays enabled, so this flag is what stops a
                                    // second tap from starting another top-up while one runs.
                                    if (topUpBusy) return@launch
                                    topUpBusy = true
                                    // Failures are swallowed so the flag below is always cleared
                                    // and the button can be used again.
                                    runCatching { PayLauncher.topUpUz(context, vm, short) }
                                    topUpBusy = false
                                }
                            },
                        )
                    }
                }
            }
            // A missing credit balance counts as zero, which hides the payout buttons.
            val credit = info.creditBalance ?: 0.0
            CsCard(title = sec.payoutTitle, icon = Icons.Filled.WidgetsCard) {
                Text("${sec.balance}: ${money(credit)}", color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (Pay.on && credit > 0.0) {
                    // Direct payout needs a card on file; moving credit to the balance is offered
                    // whenever credit is positive.
                    if (Pay.payoutCard != null) {
                        Text("**** ${Pay.payoutLast4}", color = P.muted, fontSize = 12.sp)
                        // Clicking only records the chosen action; the buttons are disabled while
                        // any action is busy.
                        PillButton(
                            text = sec.payoutDirect,
                            onClick = { pendingAction = "payoutDirect" },
                            enabled = busyAction == null,
                            busy = busyAction == "payoutDirect",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    PillButton(
                        text = sec.payoutToBalance,
                        onClick = { pendingAction = "payoutToBalance" },
                        enabled = busyAction == null,
                        busy = busyAction == "payoutToBalance",
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(sec.payoutChoicePrompt, color = P.muted, fontSize = 12.sp)
                }
            }
            val surface = surface2()
            CsCard(title = sec.hint, icon = Icons.Filled.WidgetsCard) {
                Text(
                    if (Pay.on) sec.refund else sec.comingSoon,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RadiusLg)
                        .background(surface)
                        .padding(14.dp),
                    color = P.muted,
                    fontSize = 13.sp
                )
            }
        }
    }
}

@Composable
private fun TransactionsReportScreen(
    vm: SectionVM,
    onNavigate: (ScreenRoute) -> Unit = {},
) {
    val scr = LocalStrings.current.screen
    val st by vm.txnReport.collectAsState()
    LaunchedEffect(Unit) { vm.connect(vm.txnOwnerScope()) }
    Screen(title = scr.transactionsReport, section = RootSection.Settings, onNavigate = onNavigate) {
        // The error card sits above the table or empty state rather than replacing it.
        st.error?.let {
            CsCard { Text(it, color = P.danger, fontSize = 13.sp) }
        }
        // The loader replaces the table only when there are no rows yet, so rows already shown
        // stay visible during a reload.
        if (st.loading && st.rows.isEmpty()) {
            Loader()
        } else if (st.rows.isEmpty()) {
            Empty(scr.empty, true)
        } else {
            CsCard(title = "${scr.items} · ${st.rows.size}", icon = Icons.Filled.Sheets) {
                ReportTable(st.rows)
            }
        }
    }
}
