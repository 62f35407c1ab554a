/*
 * Fetches HLTV data for an id via App.instance.owner, propagating errors.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.HltvInfo

internal suspend fun loadHltv(id: Long): HltvInfo = App.instance.owner.hltv(id)
