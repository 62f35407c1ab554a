package uz.cstop.panel.data

/** What the file manager may upload to a game server. */
object Upload {
    /** Accepted file extensions, lower case, without the dot. */
    val EXT = setOf(
        "cfg", "ini", "txt", "json", "xml", "yml", "yaml", "log", "lst", "res", "rc",
        "sma", "inc", "amxx", "sp", "smx", "so", "dll",
        "bsp", "nav", "wad", "mdl", "spr", "vpk", "vmt", "vtf",
        "wav", "mp3", "tga", "bmp", "png", "jpg", "gif",
        "zip", "rar", "7z", "gz", "tar",
    )
}
