package uz.cstop.panel.ui

/** Every user-visible string the update flow shows, passed down as plain data. */
data class UpdS(
    val title: (String) -> String,
    val mandatory: String,
    val notes: String,
    val update: (String) -> String,
    val later: String,
    val downloading: (Int) -> String,
    val permission: String,
    val permissionBtn: String,
    val install: String,
    val failed: String,
    val badFile: String,
    val check: String,
    val current: (String) -> String,
    val latest: String,
)
