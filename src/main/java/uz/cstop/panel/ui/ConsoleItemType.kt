/*
 * Every line gets a null content type; the line is read first, so a bad index still throws.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.ConsoleSocket

internal class ConsoleItemType(private val items: List<ConsoleSocket.Line>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
