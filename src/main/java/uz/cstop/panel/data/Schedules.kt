/*
 * Serializable holder pairing a list of kind strings with a list of SchedRule values.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Empty-list defaults let kotlinx.serialization decode input that omits either field.
 */
@Serializable data class Schedules(
    val kinds: List<String> = emptyList(),
    val rules: List<SchedRule> = emptyList(),
)
