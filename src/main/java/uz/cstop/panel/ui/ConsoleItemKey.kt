/*
 * Supplies each list key by passing the index and its line to the given function.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.ConsoleSocket

internal class ConsoleItemKey(private val key: (Int, Any?) -> Any, private val items: List<ConsoleSocket.Line>) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
