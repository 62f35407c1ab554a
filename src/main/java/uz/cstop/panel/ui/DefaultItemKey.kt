/*
 * A key function that maps every item, including null, to null.
 */
package uz.cstop.panel.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
