/*
 * Maps a list index to a content type by applying the given function to the event at that index.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.Event

class EventsItemContentType(
    private val contentType: (Event) -> Any?,
    private val items: List<Event>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
