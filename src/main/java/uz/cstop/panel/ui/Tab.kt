/*
 * Draws a bottom navigation bar with one item per Tab value, each pairing a filled material icon
 * with a label from LocalStrings. The bar keeps no state of its own. It highlights whatever tab
 * the caller passes and reports taps through onSelect, so the highlight moves only after the
 * caller passes the new tab back.
 */
package uz.cstop.panel.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * BottomNav loops over Tab.entries, so the declaration order is the order of items in the bar. A
 * new value also needs a branch in BottomNav's exhaustive when, or the code will not compile.
 */
enum class Tab { HOME, SERVERS, ORDER, BALANCE, PROFILE }

/** The tab bar under the root screens; [tab] is the one shown. */
@Composable
fun BottomNav(tab: Tab, onSelect: (Tab) -> Unit) {
    val s = LocalStrings.current
    NavigationBar(containerColor = P.card) {
        Tab.entries.forEach { t ->
            val (icon, label) = when (t) {
                Tab.HOME -> Icons.Filled.Home to s.tabHome
                Tab.SERVERS -> Icons.Filled.Dns to s.tabServers
                Tab.ORDER -> Icons.Filled.AddCircle to s.tabOrder
                Tab.BALANCE -> Icons.Filled.AccountBalanceWallet to s.tabBalance
                Tab.PROFILE -> Icons.Filled.Person to s.tabProfile
            }
            // Exactly one item is selected, the one equal to tab. Tapping any item, including the
            // one already selected, calls onSelect. Labels are cut to one line.
            NavigationBarItem(
                selected = t == tab,
                onClick = { onSelect(t) },
                icon = { Icon(icon, null) },
                label = { Text(label, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = P.acc, selectedTextColor = P.acc, indicatorColor = P.accSoft,
                    unselectedIconColor = P.muted, unselectedTextColor = P.muted,
                ),
            )
        }
    }
}
