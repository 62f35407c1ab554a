/*
 * A content type function that returns null for every cvar.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.CvarRef

object ConfigItemsNullContentType : (CvarRef) -> Nothing? {
    override fun invoke(p1: CvarRef): Nothing? = null
}
