/*
 * Holds one assistant run's status as a serializable data class. Every field has a default, so
 * JSON that lacks a key still decodes, and money keeps any JSON value, falling back to JsonNull.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Status report for an assistant run. */
@Serializable
data class AiStatus(
    val status: String = "",
    val undo: List<AiUndo> = emptyList(),
    val steps: List<AiStep> = emptyList(),
    val answer: String = "",
    val confirm: List<String> = emptyList(),
    val plan: List<AiPlanItem> = emptyList(),
    val note: String = "",
    val after: Int = 0,
    val left: Int = 0,
    val money: JsonElement = JsonNull,
    val charge: Double = 0.0,
    val error: String = "",
) {
    /**
     * Only the statuses "queued" and "running" count as active, and the match is exact, so any
     * other status text gives false.
     */
    val running: Boolean get() = status == "queued" || status == "running"
}
