/*
 * Fetches network data for an id via App.instance.owner, propagating errors.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.NetworkInfo

internal suspend fun loadNetwork(id: Long): NetworkInfo = App.instance.owner.network(id)
