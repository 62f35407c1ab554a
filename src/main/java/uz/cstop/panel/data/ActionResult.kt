package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of an action. */
@Serializable
data class ActionResult(
    val act: String = "",
    val message: String = "",
    @SerialName("task_id") val taskId: Long? = null,
    val reload: Boolean = false,
)
