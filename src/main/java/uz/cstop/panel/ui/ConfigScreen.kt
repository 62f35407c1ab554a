/*
 * Shows a server's config as editable cvars. The list comes from a reference catalogue of cvars,
 * and each one is shown with the value currently read from the config file. ConfigScreen collects
 * the loaded info, file values, load error, save flag and save result from ConfigVM. It picks
 * which reference cvars to show, by group or by search query, and hands each one to CvarRow.
 * CvarRow reports edits through setValue into a screen-local pending map, which wins over the file
 * value until a save sends a copy of it to the view model. parseCfg turns cfg text into a key map
 * with lowercase keys.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.data.CvarRef

/**
 * Each line loses everything from "//" on and is split at its first space or tab into key and
 * value; for example `Sv_Gravity "800" // note` yields sv_gravity → 800. A later duplicate key
 * overwrites the value but keeps the first key's insertion position in the LinkedHashMap.
 */
internal fun parseCfg(text: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (raw in text.lineSequence()) {
        val line = raw.substringBefore("//").trim()
        if (line.isEmpty()) continue
        val sp = line.indexOfFirst { it == ' ' || it == '\t' }
        // sp is -1 when the line has no whitespace, so a bare word such as a lone command is
        // dropped; it cannot be 0 because the line was trimmed.
        if (sp <= 0) continue
        val k = line.substring(0, sp).lowercase()
        // removeSurrounding strips quotes only when both ends have one, so `"800` keeps its quote.
        val v = line.substring(sp + 1).trim().removeSurrounding("\"")
        // These command words have arguments rather than a value, so they are not recorded as
        // settings.
        if (k in setOf("exec", "bind", "alias", "echo", "map")) continue
        out[k] = v
    }
    return out
}

@Composable
fun ConfigScreen(
    id: Long,
    embedded: Boolean = false,
    onBack: () -> Unit,
    onOpenFile: (String) -> Unit,
) {
    val s = LocalStrings.current
    val common = LocalSec.current
    val sec = LocalSec2.current
    val isUz = sec == SEC2_UZ
    // Keying the view model on id gives each server's config its own instance instead of reusing one
    // from another server.
    val vm: ConfigVM = viewModel(key = "config-$id") { ConfigVM(id) }
    val info by vm.info.collectAsState()
    val filePairs by vm.values.collectAsState()
    val loadError by vm.error.collectAsState()
    val saving by vm.saving.collectAsState()
    val result by vm.result.collectAsState()
    // Edits are keyed by the reference key as written, while file values are looked up by its
    // lowercase form at the row below.
    val pending = remember { mutableStateMapOf<String, String>() }
    // An empty group means the first group in the reference, resolved once info has loaded.
    var group by remember { mutableStateOf("") }
    val snack = remember { SnackbarHostState() }

    // The message comes from the error text first, then the saved notice if ok, then the server
    // message or a generic failure. showSnackbar suspends until the snackbar is dismissed. Nulling
    // result afterwards restarts this effect, which returns at once, and lets an identical later
    // result show again.
    LaunchedEffect(result) {
        val r = result ?: return@LaunchedEffect
        val msg = r.error?.let { errorText(it, s) }
            ?: if (r.ok) sec.cfgSaved else r.message ?: s.taskFailed
        snack.showSnackbar(msg)
        vm.result.value = null
    }
    var query by remember { mutableStateOf("") }

    // Embedded use drops the system bar padding and, below, the top bar, leaving both to the host
    // screen.
    Box(Modifier.fillMaxSize()
        .then(if (embedded) Modifier else Modifier.statusBarsPadding().navigationBarsPadding())) {
        Column(Modifier.fillMaxSize()) {
            if (!embedded) TopBar(common.config, onBack) {
                SquareIcon(Icons.AutoMirrored.Filled.InsertDriveFile, sec.cfgEditFile,
                    action = { onOpenFile("server.cfg") })
            }
            // search over the reference cvars by key or description
            OutlinedTextField(
                query,
                { query = it },
                placeholder = { Text(sec.cfgSearch) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = P.muted) },
                trailingIcon = {
                    IconButton({ onOpenFile("server.cfg") }) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, sec.cfgEditFile,
                            tint = P.muted)
                    }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
                shape = RoundedCornerShape(14.dp),
            )
            val info0 = info
            // With no info yet, the screen shows the error with a retry that calls vm.load, or a
            // skeleton while loading.
            if (info0 == null) {
                val err = loadError
                if (err != null) ErrorBox(errorText(err, s)) { vm.load() } else SkConfig()
            } else {
                val groups = info0.reference.groups
                // With groups keyed game and net and no selection, current is game; with no groups
                // it is "", which matches only cvars whose group is "".
                val current = group.ifEmpty { groups.keys.firstOrNull() ?: "" }
                val q = query.trim().lowercase()
                // searching spans every key, so the group chips are dropped while a query is live
                if (q.isEmpty()) {
                    ChipRow(
                        groups.map { it.key to (if (isUz && it.value.uz.isNotBlank()) it.value.uz else it.value.ru) },
                        current,
                        Modifier.padding(horizontal = Ds.s4, vertical = Ds.s2),
                        onSelect = { group = it },
                    )
                }
                if (!info0.canWrite) {
                    Text(sec.cfgNoWrite, color = P.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp))
                }
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val refs = info0.reference.cvars
                    // while searching, matches are taken from every group
                    val shown = if (q.isEmpty()) refs.filter { it.group == current }
                    else refs.filter {
                        it.key.lowercase().contains(q) || it.ru.lowercase().contains(q)
                            || it.uz.lowercase().contains(q)
                    }
                    // Each row shows the pending edit if there is one, otherwise the file value.
                    // When canWrite is false the controls are disabled.
                    items(shown, key = { it.key }) { ref ->
                        CvarRow(ref, pending[ref.key] ?: filePairs[ref.key.lowercase()], info0.hasRegamedll,
                            isUz, info0.canWrite) { pending[ref.key] = it }
                    }
                    // keys in cfg file but not in reference
                    val refKeys = refs.map { it.key.lowercase() }.toSet()
                    // These are file keys with no reference entry, compared in lowercase, so they
                    // can only be edited through the raw file.
                    val extras = filePairs.filterKeys { it !in refKeys }
                    if (extras.isNotEmpty()) item {
                        CsCard(onClick = { onOpenFile("server.cfg") }) {
                            Label(sec.cfgOther)
                            // At most eight extras are listed; with 11 the card shows eight lines
                            // and then "… +3".
                            extras.entries.take(8).forEach {
                                Text("${it.key} ${it.value}", color = P.muted,
                                    fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                            }
                            if (extras.size > 8) Text("… +${extras.size - 8}", color = P.muted, fontSize = 12.sp)
                            Text(sec.cfgEditFile + " →", color = P.acc, fontSize = 14.sp)
                        }
                    }
                }
                // The bar exists only while edits are pending. Reset discards them. Confirm passes
                // a copy of the map and clears pending only when vm.save invokes its callback.
                if (pending.isNotEmpty()) {
                    ActionBar(
                        label = sec.cfgChanges(pending.size), sub = sec.cfgUndo,
                        onReset = { pending.clear() }, onConfirm = {
                            vm.save(pending.toMap()) { pending.clear() }
                        },
                        confirmLabel = sec.save, busy = saving, confirmIcon = Icons.Default.Save,
                    )
                }
            }
        }
        // The host is drawn after the Column inside the Box, so it overlays the bottom of the
        // content.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Draws one cvar card with its key, its localized description and a control chosen by type. A
 * toggle gets a switch beside the text, a choice gets tappable chips, and any other type gets a
 * text field. The field validates numbers against min and max.
 */
@Composable
fun CvarRow(ref: CvarRef, pendingOrFile: String?, hideRe: Boolean, isUz: Boolean,
                    enabled: Boolean, setValue: (String) -> Unit) {
    val sec = LocalSec2.current
    CsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ref.key, color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace)
                Text(if (isUz && ref.uz.isNotBlank()) ref.uz else ref.ru, color = P.muted, fontSize = 12.sp)
            }
            if (ref.type == "toggle") {
                // The switch is on only for the exact string "1"; null, "1.0" or "true" all show
                // as off.
                Switch(pendingOrFile == "1", { setValue(if (it) "1" else "0") }, enabled = enabled,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = P.acc))
            }
        }
        // The ReGameDLL warning shows only when the cvar needs ReGameDLL and the server's build
        // lacks it (hideRe is the build's hasRegamedll).
        if (ref.re && !hideRe) Text(sec.cfgReWarn, color = P.warn, fontSize = 12.sp)
        // Toggle was already drawn in the row above, so it adds nothing here.
        when (ref.type) {
            "toggle" -> Unit
            "choice" -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ref.choices.forEach { choice ->
                    val active = choice == pendingOrFile
                    Text(choice, fontFamily = FontFamily.Monospace,
                        color = if (active) Color.White else P.ink,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (active) P.acc else P.card2)
                            .clickable(enabled = enabled) { setValue(choice) }
                            .padding(horizontal = 14.dp, vertical = 8.dp))
                }
            }
            else -> {
                val isNum = ref.type == "number"
                // The Uzbek unit falls back to the default unit when it is absent.
                val unit = if (isUz) ref.unitUz ?: ref.unit else ref.unit
                // The draft resets whenever the outside value changes. Text that is not passed up
                // through setValue, such as "abc" in a number field, stays only in the draft.
                var draft by remember(pendingOrFile) { mutableStateOf(pendingOrFile.orEmpty()) }
                // This is an error when the text is non-empty and either not a number or outside
                // the bounds. With min 0 and max 100, "150" and "abc" are errors and "" is not.
                val numErr = isNum && draft.isNotEmpty() && (draft.toDoubleOrNull()?.let { v ->
                    (ref.min != null && v < ref.min) || (ref.max != null && v > ref.max)
                } ?: true)
                OutlinedTextField(draft, {
                    draft = it
                    // Out-of-range numbers still reach pending, while unparsable text does not.
                    // Clearing a number field therefore leaves the pending value unchanged.
                    if (!isNum || it.toDoubleOrNull() != null) setValue(it)
                }, enabled = enabled, singleLine = true, shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, color = P.ink),
                    isError = numErr,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isNum) KeyboardType.Decimal else KeyboardType.Text),
                    placeholder = { Text(sec.notSet) },
                    suffix = unit?.let { { Text(it, color = P.muted) } },
                    supportingText = if (isNum && (ref.min != null || ref.max != null)) {
                        { Text("${ref.min.fmtN()} … ${ref.max.fmtN()}",
                            color = if (numErr) P.bad else P.muted) }
                    } else null)
            }
        }
    }
}

/**
 * Whole numbers print without a decimal part, so 100.0 gives "100" and 0.5 stays "0.5". Null
 * prints as "", so a cvar with only a max shows "… 100".
 */
private fun Double?.fmtN(): String = if (this == null) "" else if (this == kotlin.math.floor(this)) this.toLong().toString() else this.toString()
