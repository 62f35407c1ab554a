package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent xabarlari.
 */
@Serializable
data class AiMessage(
    @SerialName("task_id") val taskId: Long = 0,
    val role: String = "",
    val content: String = "",
    @SerialName("tool_name") val toolName: String = "",
    @SerialName("tool_ok") val toolOk: Int = 0,
    val summary: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
)
