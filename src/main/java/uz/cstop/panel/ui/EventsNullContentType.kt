package uz.cstop.panel.ui

/**
 * Default content type for event rows: every row gets `null`.
 */
object EventsNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so all rows share one content type and can reuse compositions.
     */
    override fun invoke(item: Any?): Nothing? = null
}
