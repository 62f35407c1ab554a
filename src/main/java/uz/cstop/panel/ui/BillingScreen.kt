/*
 * Shows one organisation's billing: the plan term, money rows, credit offer and dedicated IP,
 * loaded as a pair through a SectionVM built by loadBillingWithNetwork. Renew and credit taps only
 * set activating, which opens ConfirmDialog, and only its confirm calls vm.act with that action
 * name. A top-up trip that started sets the shared away flag, and reloadBillingIfAway runs with
 * that flag each time the screen reaches RESUMED. busyAct from the view model enables or disables
 * every action button and picks which one shows progress.
 */
package uz.cstop.panel.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.R
import uz.cstop.panel.data.BillingInfo
import uz.cstop.panel.data.OwnIp

/**
 * Billing screen: plan term, credit offer and dedicated IP cards, plus the renew or credit
 * confirmation dialog.
 */
@Composable
fun BillingScreen(orgId: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val sec2 = LocalSec2.current
    val scr = LocalScr.current
    val c = LocalContext.current
    // The key carries orgId, so each organisation gets its own view model instead of reusing
    // another organisation's loaded data.
    val key = "billing-$orgId"
    val vm: SectionVM<Pair<BillingInfo, OwnIp?>> =
        viewModel(key = key) { SectionVM(orgId) { loadBillingWithNetwork(orgId) } }
    val busyAct by vm.busy.collectAsState()
    // Holds "renew" or "credit" while the confirmation dialog is open; null hides it.
    var activating by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The MutableState object is kept alongside the delegate so the same instance can be passed to
    // reloadBillingIfAway, which then sees what the top-up callback wrote.
    val awayState = remember { mutableStateOf(false) }
    var away by awayState
    // Keyed on Unit so it starts once; repeatOnLifecycle reruns the block on every return to
    // RESUMED and cancels it when the screen drops below that state.
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            reloadBillingIfAway(vm, awayState)
        }
    }

    SectionScreen(sec.billing, vm, onBack, illustration = R.drawable.ill_billing, hint = sec.billingHint) { (info, ip) ->
        val price = money(info.priceMonth)
        CsCard { Label(if (info.kind == "test") sec2.testPeriod else sec2.paidUntil); Text(info.paidUntil?.let { fmtDate(it) } ?: scr.noTerm, color = P.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // Negative days are shown as overdue with the sign flipped, e.g. d = -2 gives
            // overdue(2) in the bad colour; 0 to 3 use the warning colour, larger values muted.
            info.daysLeft?.let { d -> Text(if (d >= 0) sec2.daysLeft(d) else sec2.overdue(-d), color = if (d < 0) P.bad else if (d <= 3) P.warn else P.muted, fontSize = 14.sp) }
            info.graceUntil?.let { Text(scr.graceUntil(fmtDate(it)), color = P.warn, fontSize = 14.sp) }
            info.eraseAt?.let { Text("${sec2.eraseAt}: ${fmtDateTime(it)}", color = P.bad, fontSize = 14.sp) }
            // The archive period is only shown together with an erase time.
            info.archiveDays?.let { a -> if (info.eraseAt != null) Text(sec2.archive(a), color = P.muted, fontSize = 12.sp) } }
        CsCard {
            // A started top-up marks the screen away and closes any open confirmation.
            billingRows(info, sec2, price, sec, scr, scope, c, vm, busyAct, activating,
                { activating = "renew" }, { activating = "credit" }, { if (it) { away = true; activating = null } })
        }
        val cr = info.credit
        // Branch order matters: an active credit is reported before checking whether a new one can
        // be taken.
        if (cr.offer) CsCard {
            Label(sec2.credit)
            when {
                cr.active -> Text(scr.creditActive(cr.until?.let { fmtDate(it) } ?: "—"), color = P.ink, fontSize = 14.sp)
                // Enabled only while no action is busy; shows progress only while "credit" is the
                // busy action.
                cr.can -> PillButton(scr.creditAction(cr.days ?: 0), null, P.card2, P.ink, busyAct == null,
                    Modifier.fillMaxWidth(), busyAct == "credit") { activating = "credit" }
                cr.why == "later" -> Text(scr.creditLater, color = P.muted, fontSize = 14.sp)
                else -> Text(sec2.creditWhy(cr.why), color = P.muted, fontSize = 14.sp)
            }
        }
        if (ip != null) CsCard { Label(scr.dedicatedIp); Text(ip.ip, color = P.ink, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
            Text("${sec2.paidUntil} ${ip.paidUntil?.let { fmtDate(it) } ?: "—"} · ${money(ip.priceMonth)}", color = P.muted, fontSize = 12.sp) }
        // remember(vm, wh) keeps one confirm lambda across recompositions until the view model or
        // the chosen action changes.
        activating?.let { wh ->
            ConfirmDialog(
                if (wh == "renew") sec2.renewConfirm(price) else sec2.creditConfirm(cr.days ?: 0),
                LocalStrings.current.yes,
                onConfirm = remember(vm, wh) { { vm.act(wh, money = true, reload = true) } },
                onDismiss = { activating = null },
            )
        }
    }
}

/**
 * The term card's money rows: the monthly price (and its discount), the balance, the renew button
 * and, when the balance falls short of a month, the shortfall with a top-up on the site. [onTopUp]
 * hears whether the trip to the site started.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun billingRows(
    info: BillingInfo, sec2: Sec2, price: String, sec: Sec, scr: Scr, scope: CoroutineScope, c: Context,
    vm: SectionVM<Pair<BillingInfo, OwnIp?>>, busyAct: String?, activating: String?,
    onRenew: () -> Unit, onCredit: () -> Unit, onTopUp: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(sec2.priceMonth, color = P.muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(price, color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    // Discount lines appear only for a positive percentage, with fullMonth shown beside the
    // discounted price.
    if (info.discountPct > 0) {
        Text("−${info.discountPct}% · ${money(info.fullMonth)}", color = P.ok, fontSize = 12.sp)
        info.discountUntil?.let { Text("${sec2.discountUntil} ${fmtDate(it)}", color = P.muted, fontSize = 12.sp) }
        if (info.discountDropsOnChange) Text(sec2.discountDrops, color = P.muted, fontSize = 12.sp)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(sec2.balance, color = P.muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(money(info.balance), color = P.ink, fontSize = 14.sp)
    }
    PillButton(sec2.renew(price), null, P.acc, Color.White, busyAct == null, Modifier.fillMaxWidth(), busyAct == "renew", onRenew)
    // The shortfall is rounded up to a whole unit, so the top-up always covers the month.
    val need = ceil(info.priceMonth - info.balance).toLong()
    // Example: priceMonth 100 and balance 37.5 give need 63; a balance at or above the price gives
    // need ≤ 0 and hides the shortfall and top-up.
    if (need > 0 && Pay.on) {
        Text(sec.notEnough(money(need.toDouble())), color = P.warn, fontWeight = FontWeight.SemiBold)
        PillButton(sec.topUpOnSite, null, P.card2, P.ink, busyAct == null, Modifier.fillMaxWidth()) {
            scope.launch {
                // A fresh flag per tap; its value is read after startBillingTopUp returns and
                // handed to onTopUp.
                val trip = mutableStateOf(false)
                startBillingTopUp(c, need, vm, trip)
                onTopUp(trip.value)
            }
        }
    }
}
