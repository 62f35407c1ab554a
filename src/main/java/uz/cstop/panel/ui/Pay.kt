package uz.cstop.panel.ui

/**
 * On/off switch for in-app payments.
 */
object Pay {
    /**
     * The getter always returns true, so in-app payments are always on.
     */
    val on: Boolean
        get() = true
}
