/*
 * Holds the state of one server config as flows and starts loading on construction. Config info
 * comes from the owner, and server.cfg is read through a FileNode and parsed into a cvar map. Save
 * sends the changed cvars as a cfg_set action and stores the outcome in result.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.App
import uz.cstop.panel.data.ConfigInfo
import uz.cstop.panel.data.FileNode

class ConfigVM(val id: Long) : ViewModel() {
    val info = MutableStateFlow<ConfigInfo?>(null)
    val values = MutableStateFlow<Map<String, String>>(emptyMap())
    val error = MutableStateFlow<Throwable?>(null)
    val saving = MutableStateFlow(false)
    val result = MutableStateFlow<ActionOutcome?>(null)
    private val node = FileNode(id, App.instance.owner, App.instance.client)

    init {
        load()
    }

    fun load() =
        viewModelScope.launch {
            try {
                info.value = App.instance.owner.config(id)
                values.value =
                    try {
                        // A failed file read gives an empty map instead of setting error. Only a
                        // failure to fetch info is reported.
                        parseCfg(node.op("read", "server.cfg").out)
                    } catch (_: Exception) {
                        emptyMap()
                    }
                error.value = null
            } catch (e: Exception) {
                error.value = e
            }
        }

    fun save(
        changed: Map<String, String>,
        done: () -> Unit,
    ) {
        // An empty change set is ignored, and so is a call while a save is still in flight, so
        // repeated taps during a save send nothing.
        if (changed.isEmpty() || saving.value) return
        saving.value = true
        viewModelScope.launch {
            result.value =
                try {
                    // For one change the payload looks like {"cvars": {"mp_timelimit": "30"}}.
                    val payload =
                        buildJsonObject {
                            put(
                                "cvars",
                                buildJsonObject {
                                    for ((k, v) in changed) put(k, v)
                                },
                            )
                        }
                    val o = runAction(id, "cfg_set", payload)
                    if (o.ok) {
                        // On success the changes are merged over the old values, so the screen
                        // shows them without reloading. done runs only in this case.
                        values.value = values.value + changed
                        done()
                    }
                    o
                } catch (e: Exception) {
                    // An exception becomes a failed outcome, and saving is cleared afterward in
                    // both cases.
                    ActionOutcome(null, false, e)
                }
            saving.value = false
        }
    }
}
