package uz.cstop.panel.ui

/**
 * Holds one language's text for the panel's Telegram screens, so every language supplies every
 * field. Fields typed as functions build text from values at display time, such as minutes(Int),
 * buyQ(String, String, Int) and limits(Int, Int, Int, Int); being functions, they are also
 * compared by reference in the generated equals.
 */
data class TgS(
    val title: String, val off: String, val linkTitle: String, val linkText: String,
    val link: String, val linked: (String) -> String,
    val botLang: String, val chats: String, val dm: String,
    val noGroups: String, val subs: String, val noSubs: String, val add: String,
    val chat: String, val server: String, val address: String,
    val alertsOff: String, val alertsOn: String, val alertsLive: String, val digest: String,
    val digestHint: String, val autopost: String, val minutes: (Int) -> String, val offWord: String,
    val test: String, val remove: String, val removeQ: String, val save: String,
    val card: String, val photo: String,
    val showMap: String, val showVotes: String, val showLink: String,
    val buttons: String,
    val showChart: String, val showPlayers: String,
    val brandText: String, val hideBrand: String, val color: String,
    val cardLang: String,
    // Funksiyalar (modullar) + limitlar
    val features: String,
    val feat: (String) -> String, val featHint: (String) -> String,
    val until: (String) -> String, val free: String, val buy: (String) -> String,
    val buyQ: (String, String, Int) -> String, val locked: (String) -> String,
    val limits: (Int, Int, Int, Int) -> String, val unlimited: String,
    val unlink: String, val unlinkQ: String, val foreign: String,
)
