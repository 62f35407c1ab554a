package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.R
import uz.cstop.panel.data.HltvInfo

@Composable
fun HltvScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val st = LocalSec2.current
    val cm = LocalClipboardManager.current
    // The key includes the id so each id gets its own SectionVM; a fixed key would reuse the first
    // id's model after navigating to another.
    val vm: SectionVM<HltvInfo> = viewModel(key = "hltv-$id") { SectionVM(id, hltvVm(id)) }
    val busy by vm.busy.collectAsState()
    var confirmOn by remember { mutableStateOf(false) }
    SectionScreen(sec.hltv, vm, onBack, illustration = R.drawable.ill_hltv, hint = sec.hltvHint) { info ->
        if (!info.supported) {
            Text(st.hltvNotSupported, color = P.muted)
            return@SectionScreen
        }
        CsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(st.linkLabel, color = P.muted, modifier = Modifier.weight(1f))
                Text(info.url, color = P.info, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(2f))
                TextButton(onClick = { cm.setText(AnnotatedString(info.url)) }) { Text(st.copy) }
            }
            if (info.running) {
                // While running, the status is either the balance-charge text or the template with
                // %1$d, %2$d and %3$d filled by port, clients and max clients.
                Text(
                    if (info.costsBalance) st.hltvOnBalance(money(info.price))
                    else st.hltvOn
                        .replace("%1\$d", info.port.toString())
                        .replace("%2\$d", info.clients.toString())
                        .replace("%3\$d", info.maxClients.toString()),
                    color = P.muted, fontSize = 13.sp
                )
            } else {
                Text(
                    if (info.balanceOk) st.hltvOff(money(info.price))
                    else st.hltvNeedBalance(info.balance.toString(), money(info.price)),
                    color = P.muted, fontSize = 13.sp
                )
            }
            // Disabled while any action is busy. Turning off is always allowed, but turning on
            // needs balanceOk.
            Button(
                onClick = {
                    // turning on asks for confirmation first
                    if (info.running) vm.act("hltv_off") else confirmOn = true
                },
                enabled = busy == null && (info.running || info.balanceOk),
                modifier = Modifier.fillMaxWidth().height(58.dp),
                colors = if (info.running) ButtonDefaults.buttonColors(containerColor = P.line)
                         else ButtonDefaults.buttonColors(containerColor = P.info)
            ) { Text(if (info.running) st.hltvTurnOff else st.hltvTurnOn) }
        }
        // Settings saves are blocked while another action is in flight.
        val canSave = busy == null
        // remember(vm) keeps the callback the same across recompositions for this model.
        HltvSettings(info, canSave, remember(vm) { { b -> vm.act("hltv_save", b) } })
        if (confirmOn) {
            ConfirmDialog(st.hltvOnConfirm(money(info.price)), LocalStrings.current.yes, onConfirm = remember(vm) { { vm.act("hltv_on", danger = true) } }, onDismiss = remember { { confirmOn = false } })
        }
    }
}
