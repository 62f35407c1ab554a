package uz.cstop.panel.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.data.SchedRule

/**
 * Sends a sched_toggle action with the rule's id.
 */
internal suspend fun toggleSchedule(id: Long, rule: SchedRule) {
    // Выключает правило расписания.
    runAction(id, "sched_toggle", buildJsonObject {
        put("rule_id", rule.id)
        // Always sends off, whatever the rule's current state.
        put("on", false)
    })
}
