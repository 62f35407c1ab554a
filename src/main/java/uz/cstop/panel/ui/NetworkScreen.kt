/*
 * Shows the network section for one id: the server's address, which can be tapped to copy it, plus
 * port, dedicated IP, IP move and port-shop actions drawn from a loaded NetworkInfo. Data comes
 * from a SectionVM that runs loadNetwork(id), and SectionScreen passes the loaded value into the
 * content lambda. Most buttons do not act at once: they store a message, an action key and a
 * payload with a flag in pending, and a ConfirmDialog then forwards these to vm.act. Every button
 * is disabled while vm.busy is non-null.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.R
import uz.cstop.panel.data.NetworkInfo

@Composable
fun NetworkScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val sec2 = LocalSec2.current
    val manager = LocalClipboardManager.current
    // The key includes the id, so each id gets its own SectionVM. The factory lambda only runs
    // when no model is stored under that key yet.
    val vm: SectionVM<NetworkInfo> = viewModel(key = "net-$id") {
        SectionVM(id) { loadNetwork(id) }
    }
    // busy is compared against action keys. Any non-null value disables every button, and a match
    // with a button's key shows that button as loading.
    val busy by vm.busy.collectAsState()
    // Action waiting for confirmation: message, action key and (payload, paid flag)
    var pending by remember { mutableStateOf<Triple<String, String, Pair<JsonObject, Boolean>>?>(null) }
    // The content lambda receives the loaded NetworkInfo and is recomposed whenever it or the
    // local state changes.
    SectionScreen(sec.network, vm, onBack, false, R.drawable.ill_network, sec.networkHint) { n: NetworkInfo ->
        CsCard {
            Label(sec2.address)
            // Tapping anywhere on the row puts the full address on the clipboard.
            Row(Modifier.clickable { manager.setText(AnnotatedString(n.address)) }, verticalAlignment = Alignment.CenterVertically) {
                Text(modifier = Modifier.weight(1f), text = n.address, color = P.ink, fontSize = 18.sp, fontFamily = FontFamily.Monospace)
                Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp), P.muted)
            }
            Text(text = if (n.dedicated != null) sec2.ownIp else sec2.sharedIp, color = P.muted, fontSize = 12.sp)
            // With no dedicated IP, the only port option is a random change at n.portPrice, and it
            // goes through confirmation.
            if (n.dedicated == null) {
                val label = sec2.changePortRandom(money(n.portPrice))
                val enabled = busy == null
                val loading = busy == "port"
                PillButton(label, null, P.card2, P.ink, enabled, Modifier.fillMaxWidth(), loading) {
                    val request = Triple(
                        sec2.changePortConfirm(money(n.portPrice)),
                        "port",
                        JsonObject(emptyMap()) to true
                    )
                    pending = request
                }
            } else {
                // The remembered text lives only while this branch is composed. If dedicated turns
                // null and back, the field starts empty again.
                var portText by remember { mutableStateOf("") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = portText,
                        onValueChange = {
                            // Keep digits only, at most five
                            val digits = StringBuilder()
                            for (c in it) {
                                if (Character.isDigit(c)) digits.append(c)
                            }
                            portText = digits.toString().take(5)
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text(sec2.newPort) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    // The Box keeps half the row's width even when Pay.on is false and nothing is
                    // drawn in it.
                    Box(Modifier.weight(1f), Alignment.TopStart) {
                        if (Pay.on) {
                            // Empty or unparsable text becomes 0 and is rejected. "80" and "99999"
                            // fall outside 1024..65535 and leave the button disabled, while "8080"
                            // enables it.
                            val enabled = busy == null && (portText.toIntOrNull() ?: 0) in 1024..65535
                            PillButton(sec2.changePort, null, P.card2, P.ink, enabled, Modifier.fillMaxWidth()) {
                                // The typed port is sent straight to vm.act without using pending
                                // or the confirmation dialog.
                                vm.act("port", buildJsonObject { put("port", portText.toInt()) }, true)
                            }
                        }
                    }
                }
                val dedicated = n.dedicated
                val ipText = dedicated.ip
                val paidUntil = sec2.paidUntil
                // When the dedicated IP has no paidUntil, a dash is shown in place of a date.
                val paidDate = dedicated.paidUntil?.let { fmtDate(it) } ?: "—"
                Text(text = "$ipText · $paidUntil $paidDate", color = P.muted, fontSize = 12.sp)
                val renewLabel = sec2.ipRenew(money(dedicated.priceMonth))
                val enabled = busy == null
                val loading = busy == "ip_renew"
                PillButton(renewLabel, null, P.card2, P.ink, enabled, Modifier.fillMaxWidth(), loading) {
                    val message = sec2.ipRenewConfirm(dedicated.ip, money(dedicated.priceMonth))
                    // Renewal is always requested for one month, and the confirmation message
                    // shows the IP and the monthly price.
                    pending = Triple(message, "ip_renew", buildJsonObject { put("months", 1) } to true)
                }
            }
        }
        val dedicated = n.dedicated
        // The dedicated IP is excluded by id, so only other IPs are listed. For example, with IPs
        // 1, 2 and 3 and dedicated id 2, rows appear for 1 and 3; with no dedicated IP, all three
        // are listed.
        val otherIps = n.myIps.filter { dedicated == null || it.id != dedicated.id }
        if (otherIps.isNotEmpty()) {
            CsCard {
                Label(sec2.myIps)
                for (ip in otherIps) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(text = ip.ip, color = P.ink, fontFamily = FontFamily.Monospace)
                            Text(text = sec2.serversOnIp(ip.servers), color = P.muted, fontSize = 11.sp)
                        }
                        val enabled = busy == null
                        TextButton(onClick = {
                            val message = sec2.moveConfirm(ip.ip)
                            pending = Triple(message, "ip_move", buildJsonObject { put("ip_id", ip.id) } to false)
                        }, enabled = enabled) { Text(sec2.moveHere) }
                    }
                }
            }
        }
        if (n.portShop.isNotEmpty()) {
            CsCard {
                Label(sec2.portShop)
                for (port in n.portShop) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(text = port.port.toString(), color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            if (port.note.isNotBlank()) {
                                Text(text = port.note, color = P.muted, fontSize = 11.sp)
                            }
                        }
                        val enabled = busy == null
                        TextButton(onClick = {
                            val message = sec2.buyPortConfirm(port.port, money(port.price))
                            pending = Triple(message, "port_buy", buildJsonObject { put("port", port.port) } to true)
                        }, enabled = enabled) { Text(sec2.buy(money(port.price))) }
                    }
                }
            }
        }
        // The value is copied to a local so it can be smart-cast and destructured. The dialog
        // shows while pending is non-null, its confirm callback forwards the payload and flag to
        // vm.act, and only its dismiss callback clears pending.
        val triple = pending
        if (triple != null) {
            val (text, action, payload) = triple
            val yes = LocalStrings.current.yes
            ConfirmDialog(text, yes, false, { vm.act(action, payload.first, payload.second) }, { pending = null })
        }
    }
}
