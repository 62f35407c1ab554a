/*
 * Shows the co-owners section for one item: a seat counter, the list of co-owners with their
 * permissions, and invite and revoke actions. Data loads through a SectionVM, and both actions are
 * sent to vm.act as JSON payloads. While vm.busy holds a non-null value, the invite and revoke
 * buttons stay disabled. Dialog visibility lives in remembered local state.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.JsonPrimitive
import uz.cstop.panel.R
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import uz.cstop.panel.data.Coowner
import uz.cstop.panel.data.Coowners

@Composable
fun CoownersScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec2.current
    // The key "co-$id" gives each id its own view model instance, so one id never shows another
    // id's loaded list.
    val vm: SectionVM<Coowners> = viewModel(key = "co-$id") { SectionVM(id) { loadCoowners(id) } }
    // A null value means no action is in flight; the buttons below check this.
    val pending by vm.busy.collectAsState()
    var showInvite by remember { mutableStateOf(false) }
    // Holds the co-owner awaiting confirmation; null hides the confirm dialog.
    var confirmRevoke by remember { mutableStateOf<Coowner?>(null) }
    SectionScreen(LocalSec.current.coowners, vm, onBack, illustration = R.drawable.ill_coowners, hint = LocalSec.current.coownersHint) { c: Coowners ->
        // Seat counter on the left, invite button on the right
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Equal weights split the row in half between the counter and the button.
            Text(sec.limit(c.coowners.size, c.max), Modifier.weight(1f), P.muted)
            Box(Modifier.weight(1f)) {
                // Enabled only when idle and a seat is free, so 3 of 3 seats used disables it.
                PillButton(sec.invite, Icons.Default.Add, P.acc, Color.White,
                    pending == null && c.coowners.size < c.max, Modifier.fillMaxWidth()) {
                    showInvite = true
                }
            }
        }
        if (c.coowners.isNotEmpty()) {
            Group {
                // Only the row at index 0 gets first = true; permissions are joined with a middle
                // dot after passing through permName.
                c.coowners.forEachIndexed { i, co ->
                    GroupRow(Icons.Default.Group, co.login,
                        co.perms.joinToString(" \u00b7 ") { sec.permName(it) },
                        tint = ownerTint, iconBg = ownerBg, first = i == 0) {
                        // Stores the co-owner instead of revoking at once, so a revoke always goes
                        // through the confirm dialog.
                        IconButton(onClick = { confirmRevoke = co }, enabled = pending == null) {
                            Icon(Icons.Default.Close, sec.revoke, tint = P.bad)
                        }
                    }
                }
            }
        }
        if (showInvite) {
            InviteDialog(id, c, { showInvite = false }) { login, perms ->
                showInvite = false
                // Hides the dialog before sending a payload shaped as {"login": ..., "perms":
                // [...]}.
                vm.act("invite", buildJsonObject {
                    put("login", login)
                    putJsonArray("perms") { perms.forEach { add(JsonPrimitive(it)) } }
                })
            }
        }
        // The revoke payload carries only user_id; the trailing lambda clears confirmRevoke to
        // hide the dialog.
        confirmRevoke?.let { co ->
            ConfirmDialog(sec.revokeConfirm(co.login), sec.revoke, true,
                { vm.act("revoke", buildJsonObject { put("user_id", co.userId) }) }) {
                confirmRevoke = null
            }
        }
    }
}
