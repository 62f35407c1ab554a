package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import uz.cstop.panel.data.SchedRule

// Per-section ViewModel: loads the section's data and provides the shared action
// runner. Errors and the action outcome are exposed as state.
class SectionVM<T>(
    val serverId: Long,
    private val loader: suspend () -> T
) : ViewModel() {

    val data = MutableStateFlow<T?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val busy = MutableStateFlow<String?>(null)
    val result = MutableStateFlow<ActionOutcome?>(null)

    init { reload() }

    fun reload(): Job {
        return viewModelScope.launch {
            try {
                // A failed load keeps the previous data and only sets error, so the screen can
                // still show stale values.
                data.value = loader()
                error.value = null
            } catch (e: Exception) {
                error.value = e
            }
        }
    }

    // Only one action runs at a time; the data is reloaded once it finishes, unless [reload] is false.
    fun act(act: String, fields: JsonObject = JsonObject(emptyMap()), money: Boolean = false, after: (suspend () -> Unit)? = null, reload: Boolean = true) =
        run(act, reload) {
            // The after callback runs only when runAction returns normally; if it throws, the
            // whole action is reported as failed.
            runAction(serverId, act, fields, money).also { after?.invoke() }
        }

    /** Runs [block] as this section's one action under the name [name], as [act] does. */
    fun run(name: String = "run", reload: Boolean = true, block: suspend () -> ActionOutcome) {
        // Because the busy check and set happen on the caller's thread before launching, a second
        // call while an action is pending is silently dropped.
        if (busy.value != null) return
        busy.value = name
        viewModelScope.launch {
            val out = try {
                block()
            } catch (e: Exception) {
                ActionOutcome(null, false, e)
            }
            result.value = out
            // Busy clears before the reload finishes, so another action may start against old
            // data.
            busy.value = null
            if (reload) reload()
        }
    }

    /** Turns a schedule rule on or off. */
    fun setRuleEnabled(rule: SchedRule, on: Boolean) = run("sched_toggle") { toggleSchedule(serverId, rule, on) }

    /** Deletes a schedule rule. */
    fun deleteSchedule(rule: SchedRule) = run("sched_delete") { uz.cstop.panel.ui.deleteSchedule(serverId, rule) }
}
