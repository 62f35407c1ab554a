/*
 * Builds the body of an invite sheet with a login field, up to eight login suggestions and
 * permission checkboxes grouped by category. Typing stores the trimmed text in the shared login
 * state, and tapping a suggestion replaces it outright. Permission keys come from coowners.perms
 * and are grouped by permGroups. Tapping a row or its checkbox adds or removes the key in the
 * shared selected list.
 */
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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import uz.cstop.panel.data.Coowners

@Composable
private fun ColumnScope.inviteDialogSheetContent(
    coowners: Coowners,
    login: MutableState<String>,
    sec: Sec2,
    hints: MutableState<List<String>>,
    selected: SnapshotStateList<String>
) {
    // Read once so the suggestion filter below compares against the same text the field shows.
    val s = login.value
    OutlinedTextField(
        s,
        { s -> login.value = s.trim() },
        Modifier.fillMaxWidth(),
        label = { Text(sec.loginField) },
        supportingText = { Text(sec.inviteHint) },
        singleLine = true
    )
    // Up to eight suggested logins, without the one already typed
    val shown = hints.value.filter { it -> it != s }.take(8)
    if (shown.isNotEmpty()) {
        Group {
            shown.forEachIndexed { i, hint ->
                GroupRow(
                    Icons.Default.Person,
                    hint,
                    first = i == 0,
                    onClick = { inviteDialogPick(hint, login) }
                )
            }
        }
    }
    // Categories come in fixed order, and any unknown keys come last under "other".
    for ((group, keys) in permGroups(coowners.perms)) {
        Label(sec.permGroup(group))
        Group {
            keys.forEachIndexed { i, key ->
                val name = sec.permName(key)
                // The row tap checks contains before adding, so a key is never stored twice.
                GroupRow(
                    null,
                    name,
                    first = i == 0,
                    onClick = { if (selected.contains(key)) selected.remove(key) else selected.add(key) }
                ) {
                    // Checked state is read from selected, so the row and the box always agree.
                    Checkbox(
                        checked = selected.contains(key),
                        onCheckedChange = { if (it) selected.add(key) else selected.remove(key) },
                        colors = CheckboxDefaults.colors(checkedColor = P.acc)
                    )
                }
            }
        }
    }
}

/**
 * Sets the suggestion as is, without the trim that the typing path applies.
 */
private fun inviteDialogPick(
    s: String,
    login: MutableState<String>
) {
    login.value = s
}

// Groups the given permissions by category; those outside every category go to "other".
fun permGroups(all: List<String>): List<Pair<String, List<String>>> {
    // The linked map keeps this insertion order for the groups.
    val map = linkedMapOf(
        "control" to listOf("power", "runopts", "schedule"),
        "console" to listOf("console_read", "console_send"),
        "files" to listOf("cfg_read", "cfg_write", "files", "db", "layers"),
        "backup" to listOf("backup", "backup_restore")
    )
    val set = map.values.flatten().toSet()
    // Categories with no granted key are dropped. For example, all = ["db","power","x"] gives
    // control:[power], files:[db], other:[x].
    val list = map.mapNotNull { (key, value) ->
        value.filter { all.contains(it) }.takeIf { it.isNotEmpty() }?.let { key to it }
    }.toMutableList()
    val others = all.filter { it -> !set.contains(it) }
    if (others.isNotEmpty()) {
        list.add("other" to others)
    }
    return list
}
