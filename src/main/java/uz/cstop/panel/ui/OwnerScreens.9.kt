package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.R
import uz.cstop.panel.data.Coowner
import uz.cstop.panel.data.Coowners

@Composable
fun CoownersScreen(locationId: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val sec2 = LocalSec2.current
    // The key includes locationId so each location gets its own view model; a fixed key would keep
    // showing the first location's co-owners.
    val vm: SectionVM<Coowners> = viewModel(key = "co-$locationId") { SectionVM(locationId) { OwnerApi.coowners(locationId) } }
    // While busy, row clicks and the add button are disabled, so no second action can start.
    val busy by vm.busy.collectAsState()
    var addDialog by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Coowner?>(null) }
    SectionScreen(sec.coowners, vm, onBack, icon = R.drawable.ill_coowners, hint = sec.coownersHint) { c ->
        val rows = c.coowners.orEmpty()
        if (rows.isEmpty()) EmptyState(sec2.coownersEmpty, R.drawable.ill_coowners)
        else rows.forEach { co ->
            InfoCard(modifier = Modifier.padding(vertical = 5.dp).clickable(enabled = !busy) { selected = co },
                accent = null, icon = AppIcon("user"),
                title = co.name.ifBlank { "—" }, subtitle = "@${co.username}",
                badge = co.role, badgeColor = GoldAlt,
                detail = if (!co.verified) sec2.pending else "")
        }
        PrimaryButton(sec2.add, AppIcon("plus"), enabled = !busy) {
            addDialog = true
        }
        // Copied to a local val because a delegated state var cannot be smart-cast to non-null.
        val co = selected
        if (co != null) {
            // The selection is cleared as soon as run returns, so the dialog closes without
            // waiting for the delete to finish.
            ConfirmDialog(co.name.ifBlank { "@${co.username}" }, sec2.removeConfirm, sec2.removeBtn, busy,
                onConfirm = { vm.run(sec2.removed) { m, b -> m.post(b) { it.delete("s/$locationId/coowners/${co.id}") } }.also { selected = null } },
                onDismiss = { selected = null })
        }
        if (addDialog) CoownerDialog(locationId, vm, sec2, busy, onDismiss = { addDialog = false })
    }
}
