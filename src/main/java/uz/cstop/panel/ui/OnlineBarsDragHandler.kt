/*
 * Lets a horizontal drag pick a bar. The drag's x position, the component width and the number of
 * points go to barAt, and its result is written to the shared touch state. That state is updated
 * at drag start and on every drag step.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import uz.cstop.panel.data.OnlinePoint

/**
 * Follows a horizontal drag across the bars and clears the mark when the drag ends or is cancelled.
 */
class OnlineBarsDragHandler(
    private val points: List<OnlinePoint>,
    private val touch: MutableState<Int?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the absolute x position is used, and the drag delta is ignored.
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                touch.value = barAt(this, offset.x, size.width, points.size)
            },
            onDragEnd = { touch.value = null },
            onDragCancel = { touch.value = null },
            onHorizontalDrag = { ch, _ ->
                touch.value = barAt(this, ch.position.x, size.width, points.size)
            },
        )
    }
}
