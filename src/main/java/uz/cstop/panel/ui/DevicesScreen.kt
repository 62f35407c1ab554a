/*
 * Lists the devices signed in to the account, all read from DevicesVM. Loading starts once on
 * entry, and the screen shows a skeleton, an error box with retry, or a lazy list of device cards.
 * Messages and errors from the view model go to one snackbar and are then set back to null. Two
 * confirmations guard the actions: a flag for signing out the others, and a held Device for
 * removing one. The card content writes the tapped device into that same held state, so the
 * screen's dialog picks it up.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.R
import uz.cstop.panel.data.Device

/** The devices signed in to the account: sign out the others, or remove one (this one means signing out). */
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    val s = LocalStrings.current
    val vm: DevicesVM = viewModel()
    val list by vm.list.collectAsState()
    val err by vm.error.collectAsState()
    val message by vm.message.collectAsState()
    // Kept as a State object rather than a delegate because the rows receive it and read `.value`
    // when they compose, not a copy taken here.
    val busy = vm.busy.collectAsState()
    // A MutableState object, not a delegate, so the card content can write into it; a non-null
    // device opens the remove dialog at the bottom.
    val askRemove = remember { mutableStateOf<Device?>(null) }
    var askOthers by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }

    // Keyed on Unit, so the load runs when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Restarts whenever the message changes. Setting it back to null after the snackbar closes
    // means a later message with the same text still counts as a change.
    LaunchedEffect(message) {
        val t = message ?: return@LaunchedEffect
        snack.showSnackbar(t)
        vm.message.value = null
    }
    // With the list on screen, a failed action shows in the snackbar and the list stays.
    LaunchedEffect(err) {
        val e = err ?: return@LaunchedEffect
        // With no list yet, the error is left in place so the ErrorBox below can show it with its
        // retry.
        if (list == null) return@LaunchedEffect
        snack.showSnackbar(e.errorText(s))
        vm.error.value = null
    }

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(s.devices, onBack)
            val l = list
            when {
                // Both conditions are needed: a null list with an error is a failed first load,
                // while a null list without one is still loading.
                l == null && err != null -> ErrorBox(err!!.errorText(s)) { vm.load() }
                l == null -> SkDevices()
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Ds.s4, end = Ds.s4, bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    item { SectionHero(s.devices, LocalLook.current.devicesSub, R.drawable.ill_devices) }
                    // Shown only if some device is not the current one; a list with just this
                    // phone has no one else to sign out.
                    if (l.any { !it.current }) item {
                        Btn(s.signOutOthers, BtnKind.Secondary, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { askOthers = true }
                    }
                    // The row builder is made once for this list and then called per index; keying
                    // by device id keeps each row's state with its device when the list changes.
                    val row = DevicesItemContent(l, s, askRemove, busy)
                    items(l.size, key = { l[it].id }) { i -> row(this, i) }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // revokeOthers hands back a count, and the callback turns it into the snackbar message through
    // the message flow.
    if (askOthers) ConfirmDialog(s.signOutOthersConfirm, s.signOutOthers, danger = true,
        onConfirm = { vm.revokeOthers { n -> vm.message.value = s.signedOutOthers(n) } }, onDismiss = { askOthers = false })
    // The dialog exists only while a device is held; dismissing clears it.
    askRemove.value?.let { d ->
        ConfirmDialog(s.removeDeviceConfirm, s.removeDevice, danger = true, onConfirm = { vm.remove(d) }, onDismiss = { askRemove.value = null })
    }
}

/** One device's card: its name, this device's mark, when and from where it was last used, and its remove button. */
internal fun DevicesCardContent(d: Device, s: Strings, askRemove: MutableState<Device?>, busy: State<Boolean>): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text column all the width left over, so the "this device" tag stays
        // at the row's end.
        Column(Modifier.weight(1f)) {
            // Falls back to the platform when the device name is blank.
            Text(d.device.ifBlank { d.platform }, color = P.ink, style = Ds.bodyStrong)
            Text("${s.lastUsed}: ${fmtDateTime(d.lastUsedAt)} · ${d.lastIp}", color = P.muted, style = Ds.caption)
        }
        // The tag appears only on the card whose device is the current one.
        if (d.current) Tag(s.thisDevice, P.ok)
    }
    TextButton({ askRemove.value = d }, enabled = !busy.value) { Text(s.removeDevice, color = P.bad) }
}
