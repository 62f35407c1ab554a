/*
 * Shows one server's scheduled rules and lets the user add, edit, toggle and delete them. A
 * per-server SectionVM loads the Schedules through loadSchedules, and SectionScreen hands the
 * loaded value to the content block as sch. Two pieces of remembered state drive the dialogs:
 * editing opens RuleDialog and confirmDelete opens ConfirmDialog. Every change goes through the
 * view model. While its busy value is non-null, the new-rule button and the switches are disabled.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.SchedRule
import uz.cstop.panel.data.Schedules

/**
 * Reads the session language on each call, so a language change shows up on the next format.
 */
fun money(v: Double): String {
    val lang = App.instance.session.language
    return fmtMoney(v, "UZS", lang)
}

@Composable
fun ScheduleScreen(id: Long, onBack: () -> Unit) {
    val S = LocalSec.current
    val S2 = LocalSec2.current
    // The key includes id so each server keeps its own view model; a fixed key would reuse
    // one server's schedule for another.
    val vm: SectionVM<Schedules> = viewModel(key = "sched-$id", initializer = {
        SectionVM(id) { loadSchedules(id) }
    })
    val busy by vm.busy.collectAsState()
    var editing by remember { mutableStateOf<SchedRule?>(null) }
    var confirmDelete by remember { mutableStateOf<SchedRule?>(null) }

    SectionScreen(S.schedule, vm, onBack, illustration = R.drawable.ill_schedule, hint = S.scheduleHint) { sch ->
        PillButton(S2.schedNew, Icons.Default.Add, P.acc, Color.White, enabled = busy == null, modifier = Modifier.fillMaxWidth()) {
            // A new rule gets id 0, which later sends its save to createSchedule. Its kind is the
            // first one the server offers, or "restart" if that list is empty.
            editing = SchedRule(0L, sch.kinds.firstOrNull() ?: "restart")
        }
        if (sch.rules.isNotEmpty()) {
            Group {
                sch.rules.forEachIndexed { i, r ->
                    val icon = when (r.kind) { "backup" -> Icons.Default.Backup; "cmd" -> Icons.Default.Terminal; "stop" -> Icons.Default.Stop; "start" -> Icons.Default.PlayArrow; "restart" -> Icons.Default.RestartAlt; else -> Icons.Default.Schedule }
                    // A "cmd" rule with a non-blank payload is titled by its command text; every
                    // other rule is titled by its localized kind name.
                    val title = if (r.kind == "cmd" && r.payload.isNotBlank()) r.payload else S2.kind(r.kind)
                    // If nextRun is null, the subtitle ends in "next run: —".
                    val sub = ruleWhen(r) + " · " + S2.nextRun.lowercase() + ": " + (r.nextRun?.let { fmtDateTime(it) } ?: "—")
                    GroupRow(icon, title, sub, first = i == 0, onClick = { editing = r }) {
                        Switch(checked = r.enabled, onCheckedChange = { vm.setRuleEnabled(r, it) }, enabled = busy == null,
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = P.acc))
                    }
                }
            }
        }
        editing?.let { ed ->
            RuleDialog(ed, sch.kinds, onDismiss = { editing = null }, onDelete = { editing = null; confirmDelete = ed }, onSave = { body ->
                vm.run { if (ed.id > 0) updateSchedule(id, ed.id, body) else createSchedule(id, body) }
            })
        }
        confirmDelete?.let { rule -> ConfirmDialog(S2.schedDeleteConfirm, S2.delete, danger = true,
            onConfirm = { vm.deleteSchedule(rule) }, onDismiss = { confirmDelete = null }) }
    }
}
