package uz.cstop.panel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import uz.cstop.panel.data.Coowner
import uz.cstop.panel.data.Coowners
import uz.cstop.panel.data.SchedRule
import kotlinx.serialization.json.JsonObject

@Composable
private fun ColumnScope.inviteDialogSheetContent(
    coowners: Coowners,
    state: MutableState<String>,
    sec: Sec2,
    state1: MutableState<List<String>>,
    list: SnapshotStateList<String>
) {
    val s = inviteDialogText(state)
    // Each edit is trimmed before it is stored, so the field never holds leading or trailing
    // spaces and pasted logins lose stray whitespace.
    OutlinedTextField(
        s,
        { s -> setInviteDialogText(state, s.trim()) },
        Modifier.fillMaxWidth(),
        label = { Text(sec.loginField) },
        supportingText = { Text(sec.inviteHint) },
        singleLine = true
    )
    // Up to eight suggested logins, without the one already typed
    val list2 = inviteDialogList(state1).filter { it -> it != s }.take(8)
    if (list2.isNotEmpty()) {
        Group {
            // Only the first row is flagged, so the group can style its top entry apart from the
            // rest.
            list2.forEachIndexed { i, s2 ->
                GroupRow(
                    Icons.Default.Person,
                    s2,
                    first = i == 0,
                    onClick = { inviteDialogPick(s2, state) }
                )
            }
        }
    }
    // Categories come in the fixed order from permGroups, and a category none of the perms fall
    // into is not shown.
    for ((s1, list3) in permGroups(coowners.perms)) {
        Label(sec.permGroup(s1))
        Group {
            list3.forEachIndexed { i, s2 ->
                val s3 = sec.permName(s2)
                GroupRow(
                    null,
                    s3,
                    first = i == 0,
                    onClick = { if (list.contains(s2)) list.remove(s2) else list.add(s2) }
                ) {
                    Checkbox(
                        checked = list.contains(s2),
                        onCheckedChange = { if (it) list.add(s2) else list.remove(s2) },
                        colors = CheckboxDefaults.colors(checkedColor = P.acc)
                    )
                }
            }
        }
    }
}

private fun inviteDialogPick(
    s: String,
    state: MutableState<String>
) {
    setInviteDialogText(state, s)
}

// Groups the given permissions by category; those outside every category go to "other".
fun permGroups(all: List<String>): List<Pair<String, List<String>>> {
    // The insertion order here sets the display order; within a category, permissions follow this
    // list, not the order of the input.
    val map = linkedMapOf(
        "control" to listOf("power", "runopts", "schedule"),
        "console" to listOf("console_read", "console_send"),
        "files" to listOf("cfg_read", "cfg_write", "files", "db", "layers"),
        "backup" to listOf("backup", "backup_restore")
    )
    val set = map.values.flatten().toSet()
    // For example, all = ["db", "power", "x"] gives [control: [power], files: [db], other: [x]].
    val list = map.mapNotNull { (key, value) ->
        value.filter { all.contains(it) }.takeIf { it.isNotEmpty() }?.let { key to it }
    }.toMutableList()
    // Unknown names keep their input order and any duplicates, while listed names appear once per
    // category.
    val others = all.filter { it -> !set.contains(it) }
    if (others.isNotEmpty()) {
        // Added last, so "other" always follows the known categories and is left out when empty.
        list.add("other" to others)
    }
    return list
}

private fun scheduleScreenText(state: State<String>): String =
    state.value

private fun setScheduleRuleA(state: MutableState<SchedRule>, rule: SchedRule) {
    state.value = rule
}

private fun setScheduleRuleB(state: MutableState<SchedRule>, rule: SchedRule) {
    state.value = rule
}

private fun setRuleDialogTextA(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRuleDialogTextB(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRuleDialogTextC(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRuleDialogTextD(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRuleDialogTextE(state: MutableState<String>, s: String) {
    state.value = s
}

private fun billingScreenText(state: State<String>): String =
    state.value

private fun setBillingScreenText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun networkScreenText(state: State<String>): String =
    state.value

private fun setNetworkScreenTriple(state: MutableState<Triple<String, String, Pair<JsonObject, Boolean>>?>, triple: Triple<String, String, Pair<JsonObject, Boolean>>?) {
    state.value = triple
}

private fun setNetworkScreenText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun hltvScreenText(state: State<String>): String =
    state.value

private fun setHltvSettingsTextA(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setHltvSettingsTextB(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setHltvSettingsTextC(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setHltvSettingsTextD(state: MutableState<String>, s: String) {
    state.value = s
}

private fun coownersScreenText(state: State<String>): String =
    state.value

private fun setCoownersScreenCoowner(state: MutableState<Coowner?>, coowner: Coowner?) {
    state.value = coowner
}

private fun setInviteDialogText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setInviteDialogList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun inviteDialogText(state: State<String>): String = state.value

private fun inviteDialogList(state: State<List<String>>): List<String> = state.value
