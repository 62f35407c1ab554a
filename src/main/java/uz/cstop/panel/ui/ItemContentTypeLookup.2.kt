package uz.cstop.panel.ui

/**
 * Same lookup as the key mapping, but yields the item's content type.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(position: Int): Any = contentType(items[position])
}
