package uz.cstop.panel.ui

/** Resolves each index to its content-type via a `contentType = { it.y }` selector. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key lookup: index must fall inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
