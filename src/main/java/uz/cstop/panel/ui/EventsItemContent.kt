/*
 * Renders the event at a given list index as an EventRow. The lazy item scope passed in is not
 * used.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import uz.cstop.panel.data.Event

class EventsItemContent(
    private val items: List<Event>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        EventRow(items[index])
    }
}
