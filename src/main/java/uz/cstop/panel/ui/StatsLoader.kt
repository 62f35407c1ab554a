/*
 * Suspending loader that fetches the stats for one id through the app's sections.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.Stats

class StatsLoader(
    private val id: Long,
) : suspend () -> Stats {
    override suspend fun invoke(): Stats = App.instance.sections.stats(id)
}
