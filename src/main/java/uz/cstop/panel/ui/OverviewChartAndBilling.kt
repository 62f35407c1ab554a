/*
 * Builds two pieces of a server overview screen: a players chart card and a billing row. Tapping
 * the chart header navigates to "metrics". The billing row gets its text from billingLine, with
 * the section's billing label as the fallback. A null metrics list shows a placeholder instead of
 * the chart. The chart itself plots only the history pairs.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.cstop.panel.data.MetricPoint
import uz.cstop.panel.data.Server

@Composable
fun ColumnScope.PlayersChartCard(history: List<Pair<Long, Double>>, onNav: (String) -> Unit, scr: Scr, metrics: List<MetricPoint>?) {
    // Заголовок карточки: нагрузка за 24ч · игроки, под ним «сейчас / пик».
    Row(Modifier.clickable { onNav("metrics") }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Label("${scr.load24} · ${scr.players}")
            if (history.isNotEmpty()) {
                // "Now" is the last history value and "peak" is the maximum, both truncated by
                // toInt (12.9 shows as 12). The isNotEmpty guard matters because last() and maxOf
                // throw on an empty list.
                Text(scr.nowPeak(history.last().second.toInt().toString(),
                    history.maxOf { it.second }.toInt().toString()),
                    color = P.muted, fontSize = 12.sp)
            }
        }
        Icon(Icons.Default.ShowChart, null, Modifier.size(18.dp), tint = P.muted)
    }
    // Пока метрики не загружены — заглушка вместо графика.
    if (metrics == null) Skeleton { Spacer(Modifier.fillMaxWidth().height(120.dp)) }
    else {
        // A single series with an empty label is drawn, and its values are formatted with no
        // decimals.
        TimeChart(
            listOf(ChartSeries("", P.acc, history, true)),
            { "%.0f".format(it) }, scr.noData,
            height = 120.dp, minTop = 4.0,
        )
    }
}

@Composable
private fun ColumnScope.overviewBillingRow(server: Server, s: Scr, st: Strings, sec: Sec, canEdit: Boolean, onNav: (String) -> Unit) {
    val billing = server.billing
    val text = billingLine(server, s, st, sec.billing)

    // Кнопка продления — только если есть права и биллинг не отключён.
    val billingTrail: (@Composable () -> Unit)? = if (canEdit && !billing.billingOff) ({
        Text(sec.renewShort, color = P.acc, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
    }) else null
    // When canEdit is false the click handler is null. The trailing renew text also needs billing
    // to be switched on.
    GroupRow(Icons.Default.Payments, text, null, P.muted,
        ownerTint, ownerBg, true,
        if (canEdit) ({ onNav("billing") }) else null,
        billingTrail)
}

// Короткая строка состояния биллинга; fallback — если срок не задан.
fun billingLine(c: Server, r: Scr, s: Strings, fallback: String = ""): String {
    val billing = c.billing
    // The branch order sets the priority: needsRenew beats everything, billingOff comes next, and
    // a grace date wins over a paid date. A server with both graceUntil and paidUntil set shows
    // the grace text.
    return when {
        c.needsRenew -> r.unpaidPlate
        billing.billingOff -> r.noTerm
        billing.graceUntil != null -> r.graceUntil(fmtDate(billing.graceUntil))
        // A null daysLeft is shown as 0 days.
        billing.paidUntil != null -> r.untilLeft(fmtDate(billing.paidUntil), billing.daysLeft ?: 0)
        else -> fallback
    }
}
