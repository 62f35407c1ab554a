package uz.cstop.panel.ui

/** Selector that yields no value for any item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item lets callers pass a selector where no per-item key or type is
     * wanted.
     */
    override fun invoke(item: Any?): Any? = null
}
