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
// the settings JSON when the save button is pressed. Members declared elsewhere
// in the file and used here:
//   private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit)
//   private fun optString(settings: JsonObject, key: String): String
//   private fun hltvNameValue(state: MutableState<String>): String
//   private fun delayValue(state: MutableState<Float>): Float
//   private fun setDelayValue(state: MutableState<Float>, value: Float)
//   private fun hostnameValue(state: MutableState<String>): String
//   private fun vpassValue(state: MutableState<String>): String
//   private fun viewersValue(state: MutableState<String>): String
//   private fun chatValue(state: MutableState<Boolean>): Boolean
//   private fun publicValue(state: MutableState<Boolean>): Boolean
//   private fun setHltvName(state: MutableState<String>, value: String)
//   private fun setHostname(state: MutableState<String>, value: String)
//   private fun setVpass(state: MutableState<String>, value: String)
//   private fun setViewers(state: MutableState<String>, value: String)
//   private fun setChat(state: MutableState<Boolean>, value: Boolean)
//   private fun setPublic(state: MutableState<Boolean>, value: Boolean)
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
    // The name is cut to nameMax on every edit, so longer pasted text is silently shortened.
    OutlinedTextField(hltvNameValue(hltvName), {
        setHltvName(
            hltvName,
            it.take(hltvInfo.nameMax)
        )
    }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvName) })
    val delayNow = delayValue(delay)
    Text("${sec2.hltvDelay}: ${delayNow.toInt()}", color = P.muted, fontSize = 12.sp)
    Slider(
        delayNow,
        { setDelayValue(delay, it) },
        valueRange = hltvInfo.delayMin.toFloat()..hltvInfo.delayMax.coerceAtLeast(hltvInfo.delayMin + 1).toFloat(),
        colors = SliderDefaults.colors(thumbColor = P.acc, activeTrackColor = P.acc)
    )
    OutlinedTextField(hostnameValue(hostname), { setHostname(hostname, it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvHostname) })
    // A stored "***" marks an existing password that is not shown. In that case the field starts
    // empty and only shows dots as a placeholder.
    val vpassMasked = optString(settings, "vpass") == "***"
    OutlinedTextField(vpassValue(vpass), { setVpass(vpass, it) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(sec2.hltvVpass) }, placeholder = if (vpassMasked) { { Text("••••••••") } } else null)
    // Only digits are kept, up to 3 characters, so at most 999 can be typed. The cap is applied
    // only on save.
    OutlinedTextField(viewersValue(viewers), { v ->
        setViewers(viewers, v.filter { it.isDigit() }.take(3))
    }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(sec2.hltvViewers) },
        supportingText = { Text("≤ ${hltvInfo.cap}") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    CheckRow(sec2.hltvChat, chatValue(chat)) { setChat(chat, it) }
    CheckRow(sec2.hltvPublic, publicValue(pub)) { setPublic(pub, it) }
    // Saving needs canChange and a name that is not blank. The name is trimmed when it is sent.
    PillButton(
        sec2.save,
        null,
        P.card2,
        P.ink,
        canChange && hltvNameValue(hltvName).isNotBlank(),
        Modifier.fillMaxWidth()
    ) {
        onSave(
            buildJsonObject {
                put("hltv_name", hltvNameValue(hltvName).trim())
                // The delay is truncated the same way as the label above it, so a slider value of
                // 12.7 shows and saves as 12.
                put("delay", delayValue(delay).toInt())
                put("hltv_hostname", hostnameValue(hostname).trim())
                // Отправляем пароль, только если владелец ввёл новый (или поле ещё не сохранено).
                if (vpassValue(vpass).isNotEmpty() || optString(settings, "vpass") != "***") put("hltv_vpass", vpassValue(vpass))
                // An empty or non-numeric viewers field falls back to hltvInfo.max, and the result
                // is clamped to 1..cap, with cap raised to at least 1. For example, with cap 32
                // the input "999" saves as 32, and "0" saves as 1.
                put("hltv_viewers", (viewersValue(viewers).toIntOrNull() ?: hltvInfo.max).coerceIn(1, hltvInfo.cap.coerceAtLeast(1)))
                put("hltv_chat", chatValue(chat))
                put("hltv_public", publicValue(pub))
            }
        )
    }
}

/** A plain option of the server's HLTV settings as text; "" when it is absent. */
internal fun optString(settings: JsonObject, key: String): String = (settings[key] as? JsonPrimitive)?.content ?: ""

private fun hltvNameValue(state: MutableState<String>): String = state.value
private fun delayValue(state: MutableState<Float>): Float = state.value
private fun setDelayValue(state: MutableState<Float>, value: Float) { state.value = value }
private fun hostnameValue(state: MutableState<String>): String = state.value
private fun vpassValue(state: MutableState<String>): String = state.value
private fun viewersValue(state: MutableState<String>): String = state.value
private fun chatValue(state: MutableState<Boolean>): Boolean = state.value
private fun publicValue(state: MutableState<Boolean>): Boolean = state.value
private fun setHltvName(state: MutableState<String>, value: String) { state.value = value }
private fun setHostname(state: MutableState<String>, value: String) { state.value = value }
private fun setVpass(state: MutableState<String>, value: String) { state.value = value }
private fun setViewers(state: MutableState<String>, value: String) { state.value = value }
private fun setChat(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPublic(state: MutableState<Boolean>, value: Boolean) { state.value = value }
