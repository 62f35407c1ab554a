/*
 * Renders the body of an HLTV settings card inside a Compose column and turns the edited values
 * into a JSON object passed to onSave. Every editable value lives in a caller-owned MutableState,
 * so each control writes straight back to it, and the save lambda reads all of them only when
 * pressed. The server settings object is consulted only to tell whether a stored password is
 * masked as "***", while hltvInfo supplies the name length, delay range and viewer cap. optString
 * returns a primitive's text, or "" when the key is missing or not a primitive.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.data.HltvInfo

// This file holds one section of the owner screens: the HLTV settings card body.
// It draws the text fields, the delay slider and the two check rows, and builds
// the settings JSON when the save button is pressed.
@Suppress("DuplicatedCode")
@Composable
internal fun ColumnScope.hltvSettingsCardContent(
    settings: JsonObject,
    hltvInfo: HltvInfo,
    canChange: Boolean,
    onSave: (JsonObject) -> Unit,
    hltvName: MutableState<String>,
    delay: MutableState<Float>,
    hostname: MutableState<String>,
    vpass: MutableState<String>,
    viewers: MutableState<String>,
    chat: MutableState<Boolean>,
    pub: MutableState<Boolean>,
    sec2: Sec2,
) {
    OutlinedTextField(hltvName.value, {
        // Input is truncated to nameMax characters, so pasted text longer than the limit is cut
        // rather than rejected.
        hltvName.value = it.take(hltvInfo.nameMax)
    }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvName) })
    // Read once so the label and the slider show the same value in this composition.
    val delayNow = delay.value
    // The label truncates toward zero, e.g. 12.7 shows as 12, matching the integer sent on save.
    Text("${sec2.hltvDelay}: ${delayNow.toInt()}", color = P.muted, fontSize = 12.sp)
    // The upper bound is raised to at least delayMin + 1 so the range never collapses; e.g. min 30
    // and max 10 give 30..31.
    Slider(
        delayNow,
        { delay.value = it },
        valueRange = hltvInfo.delayMin.toFloat()..hltvInfo.delayMax.coerceAtLeast(hltvInfo.delayMin + 1).toFloat(),
        colors = SliderDefaults.colors(thumbColor = P.acc, activeTrackColor = P.acc)
    )
    OutlinedTextField(hostname.value, { hostname.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvHostname) })
    // A "***" value means the server holds a password without revealing it, so the field shows a
    // dot placeholder instead.
    val vpassMasked = optString(settings, "vpass") == "***"
    OutlinedTextField(vpass.value, { vpass.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(sec2.hltvVpass) }, placeholder = if (vpassMasked) { { Text("••••••••") } } else null)
    // Keeps only digits and at most three of them, so "1a2b34" becomes "123".
    OutlinedTextField(viewers.value, { v ->
        viewers.value = v.filter { it.isDigit() }.take(3)
    }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvViewers) },
        supportingText = { Text("≤ ${hltvInfo.cap}") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    CheckRow(sec2.hltvChat, chat.value) { chat.value = it }
    CheckRow(sec2.hltvPublic, pub.value) { pub.value = it }
    // Saving stays disabled without change permission or while the name is blank or whitespace
    // only.
    PillButton(
        sec2.save,
        null,
        P.card2,
        P.ink,
        canChange && hltvName.value.isNotBlank(),
        Modifier.fillMaxWidth()
    ) {
        onSave(
            buildJsonObject {
                put("hltv_name", hltvName.value.trim())
                put("delay", delay.value.toInt())
                put("hltv_hostname", hostname.value.trim())
                // Отправляем пароль, только если владелец ввёл новый (или поле ещё не сохранено).
                if (vpass.value.isNotEmpty() || optString(settings, "vpass") != "***") put("hltv_vpass", vpass.value)
                // An empty field falls back to hltvInfo.max, then the value is clamped to 1..cap
                // with cap at least 1; e.g. "500" with cap 64 sends 64, and "0" sends 1.
                put("hltv_viewers", (viewers.value.toIntOrNull() ?: hltvInfo.max).coerceIn(1, hltvInfo.cap.coerceAtLeast(1)))
                put("hltv_chat", chat.value)
                put("hltv_public", pub.value)
            }
        )
    }
}

/** A plain option of the server's HLTV settings as text; "" when it is absent. */
internal fun optString(settings: JsonObject, key: String): String = (settings[key] as? JsonPrimitive)?.content ?: ""
