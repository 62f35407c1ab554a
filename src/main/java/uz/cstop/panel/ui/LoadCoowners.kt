/*
 * Fetches co-owners for an id via App.instance.owner, propagating errors.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.Coowners

internal suspend fun loadCoowners(id: Long): Coowners = App.instance.owner.coowners(id)
