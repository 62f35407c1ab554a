/*
 * Fetches schedules for an id via App.instance.owner, propagating errors.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.Schedules

internal suspend fun loadSchedules(id: Long): Schedules = App.instance.owner.schedules(id)
