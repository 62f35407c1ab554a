package uz.cstop.panel.ui

/**
 * Maps a list position to its item's key; throws on an out-of-range position.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(position: Int): Any = key(items[position])
}
