package uz.cstop.panel.ui

/** Outcome of an action: an optional message, a success flag and an optional error. */
data class ActionOutcome(
    val message: String?,
    val ok: Boolean,
    val error: Throwable? = null,
)
