/*
 * Maps a list index to the content type of the item at that position.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.CvarRef

class ConfigItemsContentType(
    private val contentType: (CvarRef) -> Any?,
    private val items: List<CvarRef>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
