/*
 * Builds the tiles for a server's More screen and draws them in a scrolling column. Section titles
 * and hints come from LocalSec, and the files and config subtitles come from LocalLook. Tile
 * visibility depends on assistant availability from the view model, the server's role and its
 * can() permission checks. Each tile carries a string key, such as "files" or "metrics", and that
 * key is what onClick receives when the tile is tapped.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uz.cstop.panel.R
import uz.cstop.panel.data.Server

// The More section of the server screen: builds the tiles the server's role and permissions
// allow, then draws the section headers and tile lists inside a scrolling column.
@Composable
fun More(server: Server, vm: ServerVM, onClick: (String) -> Unit) {
    val sec = LocalSec.current
    // The role must equal "owner" exactly. For the owner, the billing, network and hltv tiles
    // appear without their permission checks.
    val owner = server.role == "owner"
    // Collecting the flow as state recomposes the screen when assistantOk changes, so the
    // assistant tile can appear or disappear while the screen is open.
    val assistantOk = vm.assistantOk.collectAsState().value
    val look = LocalLook.current

    // Tiles tied to this server's own permissions
    val serverRows = buildList {
        if (assistantOk) add(MoreRow(Icons.Default.AutoFixHigh, sec.assistant, "assistant", sec.assistantHint, image = R.drawable.ill_assistant))
        // Either the "files" or the "db" permission is enough to show the access tile.
        if (server.can("files") || server.can("db")) add(MoreRow(Icons.Default.Cable, sec.access, "access", sec.accessHint, image = R.drawable.ill_access))
        // The single "cfg_read" permission adds two tiles, files and config.
        if (server.can("cfg_read")) {
            add(MoreRow(Icons.Default.Folder, sec.files, "files", look.filesSub, image = R.drawable.ill_files))
            add(MoreRow(Icons.Default.Tune, sec.config, "config", look.configSub, image = R.drawable.ill_config))
        }
        if (server.can("schedule")) add(MoreRow(Icons.Default.Schedule, sec.schedule, "schedule", sec.scheduleHint, image = R.drawable.ill_schedule))
        // The fifth argument is owner, which is always true inside this branch.
        if (owner) add(MoreRow(Icons.Default.Group, sec.coowners, "coowners", sec.coownersHint, owner, R.drawable.ill_coowners))
    }

    // The metrics, stats and build tiles are added unconditionally, so this list is never empty.
    // For example, a non-owner with no permissions still gets those three tiles.
    val moreRows = buildList {
        add(MoreRow(Icons.Default.ShowChart, sec.charts, "metrics", sec.chartsHint, image = R.drawable.ill_metrics))
        add(MoreRow(Icons.Default.QueryStats, sec.stats, "stats", sec.statsHint, image = R.drawable.ill_stats))
        if (server.can("backup")) add(MoreRow(Icons.Default.Backup, sec.backups, "backups", sec.backupsHint, image = R.drawable.ill_backups))
        if (server.can("console_read")) add(MoreRow(Icons.Default.Extension, sec.plugins, "plugins", sec.pluginsHint, image = R.drawable.ill_plugins))
        add(MoreRow(Icons.Default.Layers, sec.build, "build", sec.buildHint, image = R.drawable.ill_build))
        if (owner || server.can("renew")) add(MoreRow(Icons.Default.Payments, sec.billing, "billing", sec.billingHint, true, R.drawable.ill_billing))
        // The network and hltv tiles share one condition, so they always appear or disappear
        // together.
        if (owner || server.can("network")) {
            add(MoreRow(Icons.Default.Lan, sec.network, "network", sec.networkHint, true, R.drawable.ill_network))
            add(MoreRow(Icons.Default.Videocam, sec.hltv, "hltv", sec.hltvHint, true, R.drawable.ill_hltv))
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // serverRows can be empty, for example for a non-owner with assistant off and none of the
        // checked permissions. In that case this header is skipped.
        if (serverRows.isNotEmpty()) { SectionHeader(sec.serverGroup); MoreTiles(serverRows, onClick) }
        // The trailing Spacer adds 8dp of space after the 10dp gap from spacedBy.
        SectionHeader(sec.more); MoreTiles(moreRows, onClick); Spacer(Modifier.height(8.dp))
    }
}
