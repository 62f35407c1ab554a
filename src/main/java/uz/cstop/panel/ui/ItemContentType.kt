package uz.cstop.panel.ui

/** Returns the content type of the item at the given index. */
private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    /**
     * Throws IndexOutOfBoundsException when i is outside items; no bounds check is done here.
     */
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
