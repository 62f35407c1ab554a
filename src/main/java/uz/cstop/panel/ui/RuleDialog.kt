/*
 * Edits one schedule rule in a sheet and turns a rule's schedule into a short line of text.
 * RuleDialog keeps one remembered state per rule field, seeded from the SchedRule. On each
 * recomposition it works out validity flags from those states and hands both the states and the
 * flags to RuleDialogBody, which only reads and writes them. On confirm, the fields go to onSave
 * as a JSON object and the sheet closes. Weekdays are a bitmask in which only the low seven bits
 * count for validity and for "every day".
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.data.SchedRule

// Содержимое листа редактирования правила расписания
@Composable
private fun ColumnScope.RuleDialogBody(
    kinds: List<String>,
    sec: Sec2,
    timeOk: Boolean,
    everyOk: Boolean,
    payloadOk: Boolean,
    showWaitOptions: Boolean,
    rule: SchedRule,
    onDelete: () -> Unit,
    kindState: MutableState<String>,
    modeState: MutableState<String>,
    daysState: MutableState<Int>,
    atTimeState: MutableState<String>,
    everyMinState: MutableState<String>,
    payloadState: MutableState<String>,
    waitOnState: MutableState<Boolean>,
    waitMaxState: MutableState<Float>,
    warnOnState: MutableState<Boolean>
) {
    // These delegates write the states owned by RuleDialog, so each edit recomposes it and
    // recomputes timeOk, everyOk and payloadOk there.
    var kind by kindState
    var mode by modeState
    var days by daysState
    var atTime by atTimeState
    var everyMin by everyMinState
    var payload by payloadState
    var waitOn by waitOnState
    var waitMax by waitMaxState
    var warnOn by warnOnState
    // Each kind is paired with its label from sec.kind, and selecting one stores the raw kind
    // string.
    val kindList = kinds.map { it to sec.kind(it) }
    Chips(kindList, kind) { kind = it }
    Chips(listOf("daily" to sec.modeDaily, "every" to sec.modeEvery), mode) { mode = it }
    // битмаска дней: бит i — i-й день из sec.daysShort
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        sec.daysShort.forEachIndexed { i, d ->
            val bit = 1 shl i
            // Example: with days = 5 (binary 101), entries 0 and 2 are on; tapping entry 2 XORs
            // bit 4 and leaves days = 1.
            val on = (days and bit) != 0
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) P.acc else P.card2)
                    .clickable { days = days xor bit }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) { Text(d, color = if (on) Color.White else P.muted, fontSize = 12.sp) }
        }
    }
    if (mode == "daily") {
        // take(5) only caps the length at HH:MM; the format is judged by ruleTimeOk, so bad text
        // stays editable but disables saving.
        OutlinedTextField(atTime, { atTime = it.take(5) }, label = { Text(sec.atTime) },
            isError = !timeOk, supportingText = if (!timeOk) { { Text(sec.timeBad) } } else null, singleLine = true)
    } else {
        // Only digits are kept, at most four, so the text always parses to 0..9999; an empty field
        // counts as 0 and is flagged with anything below 30.
        OutlinedTextField(everyMin, { everyMin = it.filter { c -> c.isDigit() }.take(4) },
            label = { Text(sec.everyMin) }, singleLine = true, isError = !everyOk,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    }
    // The command text survives a switch to another kind, but it is saved only for "cmd".
    if (kind == "cmd") {
        OutlinedTextField(payload, { payload = it.take(200) }, label = { Text(sec.payload) },
            singleLine = true, isError = !payloadOk,
            textStyle = androidx.compose.ui.text.TextStyle(color = P.ink, fontFamily = FontFamily.Monospace))
    }
    // Shown only for restart and stop, yet the wait and warn values are saved whatever the kind.
    if (showWaitOptions) {
        CheckRow(sec.waitEmpty, waitOn) { waitOn = it }
        if (waitOn) {
            // toInt truncates, so a slider value of 12.7 is shown here and saved as 12.
            Text("${sec.waitMax}: ${waitMax.toInt()}", color = P.muted, fontSize = 12.sp)
            Slider(waitMax, { waitMax = it }, valueRange = 5f..720f,
                colors = androidx.compose.material3.SliderDefaults.colors(
                    thumbColor = P.acc, activeTrackColor = P.acc))
        }
        CheckRow(sec.warnPlayers, warnOn) { warnOn = it }
    }
    // An id of 0 marks a rule not yet saved, which has nothing to delete.
    if (rule.id != 0L) {
        TextButton(onClick = onDelete) { Text(sec.delete, color = P.bad) }
    }
}

/** HH:MM of a 24-hour day, as the rule's time must be. */
internal fun ruleTimeOk(at: String): Boolean = Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(at)

/** When a rule runs: its weekdays (every day when all seven bits are set) and its time or period. */
@Composable
fun ruleWhen(r: SchedRule): String {
    val sec = LocalSec2.current
    // Because infix and binds tighter than ==, this tests the masked seven bits, so 0x7F and 0xFF
    // both read as every day; days = 3 lists the first two short names.
    val days = if (r.days and 0x7F == 0x7F) sec.everyDay
        else sec.daysShort.filterIndexed { i, _ -> r.days and (1 shl i) != 0 }.joinToString(", ")
    // Any mode other than "every" shows the stored time text as it is.
    return days + " · " + if (r.mode == "every") sec.modeEvery.replace("N", r.everyMin.toString()) else r.at
}

/**
 * The rule editor: a sheet over [RuleDialogBody]. Saving is offered only for a rule that can run: at
 * least one weekday, a HH:MM time (daily) or a period of 30 minutes or more (every), and a command
 * for a command rule; it hands the rule's fields to [onSave] and closes the sheet.
 */
@Composable
fun RuleDialog(rule: SchedRule, kinds: List<String>, onDismiss: () -> Unit, onDelete: () -> Unit, onSave: (JsonObject) -> Unit) {
    val sec = LocalSec2.current
    // remember has no key, so a different rule passed to a live dialog does not reset these
    // fields.
    val kind = remember { mutableStateOf(rule.kind) }
    val mode = remember { mutableStateOf(rule.mode) }
    val days = remember { mutableStateOf(rule.days) }
    val at = remember { mutableStateOf(rule.at) }
    // A period of 0 or less starts as an empty field rather than "0".
    val every = remember { mutableStateOf(if (rule.everyMin > 0) rule.everyMin.toString() else "") }
    val payload = remember { mutableStateOf(rule.payload) }
    val waitOn = remember { mutableStateOf(rule.waitEmpty) }
    val waitMax = remember { mutableStateOf(rule.waitMax.toFloat()) }
    val warn = remember { mutableStateOf(rule.warn) }
    val timeOk = ruleTimeOk(at.value)
    // Example: "45" passes; "" and "29" fail.
    val everyOk = (every.value.toIntOrNull() ?: 0) >= 30
    // The command goes to the game's console, which takes Latin text only.
    val payloadOk = payload.value.isNotBlank() && payload.value.all { it.code in 32..126 }
    // Only the active mode's check applies, so a bad time hidden behind every mode does not block
    // saving, although both at and every_min are still sent.
    val valid = (days.value and 0x7F) != 0 && (if (mode.value == "daily") timeOk else everyOk) && (kind.value != "cmd" || payloadOk)
    Sheet(if (rule.id != 0L) sec.schedEdit else sec.schedNew, sec.save, valid, onDismiss, onConfirm = {
        onSave(buildJsonObject {
            put("kind", kind.value)
            put("mode", mode.value)
            put("days", days.value)
            put("at", at.value)
            put("every_min", every.value.toIntOrNull() ?: 0)
            // Trimming happens only here, and isNotBlank has already ensured that something
            // remains after it.
            put("payload", if (kind.value == "cmd") payload.value.trim() else "")
            put("wait_empty", waitOn.value)
            put("wait_max", waitMax.value.toInt())
            put("warn", warn.value)
        })
        onDismiss()
    }) {
        RuleDialogBody(kinds, sec, timeOk, everyOk, payloadOk, kind.value in setOf("restart", "stop"), rule, onDelete,
            kind, mode, days, at, every, payload, waitOn, waitMax, warn)
    }
}
