/*
 * Serializable record of a task's id, type, status, done and failed flags and optional result.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to 0, empty, false or null.
 */
@Serializable
data class TaskInfo(
    val id: Long = 0,
    val type: String = "",
    val status: String = "",
    val done: Boolean = false,
    val failed: Boolean = false,
    val result: String? = null,
)
