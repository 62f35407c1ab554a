/*
 * Maps a list index to a key computed from the event at that index.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.Event

class EventsItemKey(
    private val key: (Event) -> Any?,
    private val items: List<Event>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
