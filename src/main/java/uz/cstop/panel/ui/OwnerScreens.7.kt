package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import uz.cstop.panel.data.HltvInfo

@Composable
private fun HltvSettings(info: HltvInfo, active: Boolean, onSave: (JsonObject) -> Unit) {
        val sec = LocalSec2.current
        val opts = (info.opts as? JsonObject)

        // Reads a primitive option of the server as text, or null when it is absent.
        fun opt(key: String): String? = (opts?.get(key) as? JsonPrimitive)?.content

        // Every field state is keyed on info, so a new info object discards unsaved edits and
        // reloads the fields from it.
        val nameState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(info.name) }
        val delayState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(info.delay.toFloat()) }
        val hostnameState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(opt("hostname") ?: "") }
        // A stored "***" is shown as an empty field, as is a missing option.
        val vpassState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(opt("vpass").let { if (it == "***") "" else it ?: "" }) }
        val viewersState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(opt("viewers") ?: info.max.toString()) }
        // Only an explicit "0" turns a toggle off; a missing option counts as on, and so does
        // "public".
        val chatState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(opt("chat") != "0") }
        val publicState = androidx.compose.runtime.remember(info) { androidx.compose.runtime.mutableStateOf(opt("public") != "0") }

        CsCard {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(Sp.S4)) {
                androidx.compose.material3.Text("Название сервера", style = Typo.micro, color = sec.textMuted)
                CsTextField(nameState.value, { nameState.value = it }, placeholder = "GOTV 1")
                
                androidx.compose.material3.Text("Задержка прокрутки (сек)", style = Typo.micro, color = sec.textMuted)
                CsSlider(delayState.value, { delayState.value = it }, 1f..90f)
                
                androidx.compose.material3.Text("Отображаемое имя сервера", style = Typo.micro, color = sec.textMuted)
                CsTextField(hostnameState.value, { hostnameState.value = it })
                
                androidx.compose.material3.Text("Пароль подключения", style = Typo.micro, color = sec.textMuted)
                CsTextField(vpassState.value, { vpassState.value = it }, password = true, placeholder = "оставьте пустым = без пароля")
                
                androidx.compose.material3.Text("Лимит зрителей", style = Typo.micro, color = sec.textMuted)
                // Non-digits are dropped as typed, so the field can only hold an empty string or
                // digits.
                CsTextField(value = viewersState.value, onValueChange = { viewersState.value = it.filter { ch -> ch.isDigit() } })
                
                CsToggle(on = chatState.value, onChange = { chatState.value = it }) {
                    androidx.compose.material3.Text("Показывать чат HLTV", style = Typo.bodyStrong, color = sec.text)
                }
                CsToggle(on = publicState.value, onChange = { publicState.value = it }) {
                    androidx.compose.material3.Text("Доступ без пароля", style = Typo.bodyStrong, color = sec.text)
                }
                
                // The restart warning appears only when active is false.
                if (!active) {
                    androidx.compose.material3.Text("Внимание: если диктор играет, изменение порта или пароля требует его перезапуска.", style = Typo.micro, color = sec.warn)
                }
                
                CsButton(
                    onClick = {
                        val newOpts = buildJsonObject {
                            put("hostname", JsonPrimitive(hostnameState.value))
                            put("pw", JsonPrimitive(vpassState.value))
                            // An empty field or a number too large for Int gives null here, so the
                            // limit falls back to info.max.
                            put("viewers", JsonPrimitive(viewersState.value.toIntOrNull() ?: info.max))
                            // The toggles are sent as the fixed numbers below, not as booleans.
                            put("chat", JsonPrimitive(if (chatState.value) 256 else 0))
                            put("public", JsonPrimitive(if (publicState.value) 5 else 4))
                        }
                        onSave(newOpts)
                    },
                    variant = CsButtonVariant.Primary,
                    size = CsButtonSize.Med,
                    modifier = Modifier.fillMaxWidth(),
                    leading = { CsIcon(name = CsIcons.Save, size = 14.dp, tint = Color.Black) }
                ) { androidx.compose.material3.Text("СОХРАНИТЬ НАСТРОЙКИ") }
            }
        }
    }
