/*
 * Maps a list index to the key computed for the item at that position.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.CvarRef

class ConfigItemsKey(
    private val key: (CvarRef) -> Any?,
    private val items: List<CvarRef>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
