package uz.cstop.panel.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.data.SchedRule

/**
 * Sends a sched_toggle action with the rule's id.
 */
internal suspend fun toggleSchedule(id: Long, rule: SchedRule, on: Boolean): ActionOutcome =
    // Включает или выключает правило расписания.
    runAction(id, "sched_toggle", buildJsonObject {
        put("rule_id", rule.id)
        put("on", on)
    })

/** Adds a schedule rule made of [body] (the rule editor's fields). */
internal suspend fun createSchedule(id: Long, body: JsonObject): ActionOutcome = runAction(id, "sched_create", body)

/** Replaces the fields of rule [ruleId] with [body]. */
internal suspend fun updateSchedule(id: Long, ruleId: Long, body: JsonObject): ActionOutcome =
    runAction(id, "sched_update", JsonObject(body + ("rule_id" to kotlinx.serialization.json.JsonPrimitive(ruleId))))

/** Deletes [rule]. */
internal suspend fun deleteSchedule(id: Long, rule: SchedRule): ActionOutcome =
    runAction(id, "sched_delete", buildJsonObject { put("rule_id", rule.id) })
