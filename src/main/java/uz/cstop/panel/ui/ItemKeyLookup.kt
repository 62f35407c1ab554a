package uz.cstop.panel.ui

// ---------------------------------------------------------------------------
// Small built-in lambdas needed by the LazyColumn DSL.
// ---------------------------------------------------------------------------

/** Resolves each list index to its stable item key via a `key = { it.x }` selector. */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; an index past the end throws IndexOutOfBoundsException. The
     * key returned here identifies the row for the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
