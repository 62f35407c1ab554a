/*
 * Renders the HLTV section for the server with the given id, using a per-id view model that loads
 * its data through loadHltv and hands it to SectionScreen. If the server lacks support, only a
 * notice appears; otherwise a status card and a settings card follow. The settings fields are
 * local states seeded from the loaded info. A confirm flag, shared as one state holder with the
 * status card, decides whether the paid start dialog is shown.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.R
import kotlinx.serialization.json.JsonObject
import uz.cstop.panel.data.HltvInfo

@Composable
fun HltvScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val st = LocalSec2.current
    val cm = LocalClipboardManager.current
    // The key gives each id its own view model, so opening another id never reuses data loaded for
    // a different server.
    val vm: SectionVM<HltvInfo> = viewModel(key = "hltv-$id") { SectionVM(id) { loadHltv(id) } }
    val busy by vm.busy.collectAsState()
    // Kept as a State holder so the same object can go to hltvCard while confirmOn reads and
    // writes it here.
    val confirmOnState = remember { mutableStateOf(false) }
    var confirmOn by confirmOnState
    SectionScreen(sec.hltv, vm, onBack, illustration = R.drawable.ill_hltv, hint = sec.hltvHint) { info ->
        if (!info.supported) {
            Text(st.hltvNotSupported, color = P.muted)
            return@SectionScreen
        }
        val busyState = vm.busy.collectAsState()
        CsCard { hltvCard(vm, info, st, cm, busyState, confirmOnState) }
        // The fields start from the server's settings and start over whenever they reload.
        val opts = info.opts as? JsonObject ?: JsonObject(emptyMap())
        val name = remember(info) { mutableStateOf(info.name) }
        val delay = remember(info) { mutableStateOf(info.delay.toFloat()) }
        val hostname = remember(info) { mutableStateOf(optString(opts, "hostname")) }
        // A stored password ("***") is never shown: the field starts empty.
        val vpass = remember(info) { mutableStateOf(optString(opts, "vpass").takeIf { it != "***" } ?: "") }
        val viewers = remember(info) { mutableStateOf(info.max.toString()) }
        // Any value other than "0" counts as on, so "1" gives true.
        val chat = remember(info) { mutableStateOf(optString(opts, "chat") != "0") }
        val pub = remember(info) { mutableStateOf(optString(opts, "public") != "0") }
        // Saving is offered only while no action is running.
        val canSave = busy == null
        CsCard {
            // remember(vm) keeps one save lambda across recompositions.
            hltvSettingsCardContent(opts, info, canSave, remember(vm) { { b: JsonObject -> vm.act("hltv_save", b) } },
                name, delay, hostname, vpass, viewers, chat, pub, st)
        }
        if (confirmOn) {
            // Confirming sends hltv_on with money set; dismissing only clears the flag.
            ConfirmDialog(st.hltvOnConfirm(money(info.price)), LocalStrings.current.yes, onConfirm = remember(vm) { { vm.act("hltv_on", money = true) } }, onDismiss = remember { { confirmOn = false } })
        }
    }
}
