package uz.cstop.panel.ui

/** Loyiha boshqaruvi matnlari. */
data class ProjS(
    val title: String, val add: String, val empty: String, val limit: (Int) -> String,
    val hidden: String, val edit: String, val save: String,
    val name: String, val url: String, val country: String, val games: String,
    val servers: String, val serversHint: String, val noServers: String,
    val descRu: String, val descUz: String,
    val attrs: String, val attrLabelRu: String, val attrLabelUz: String, val attrValue: String, val addAttr: String,
    val links: String,
    val logo: String, val logoHint: String, val banner: String, val bannerHint: String,
    val pick: String, val change: String, val remove: String,
    val created: String, val saved: String,
    val delete: String, val deleteQ: (String) -> String,
    val design: String, val designHint: String, val chat: String, val openPage: String,
    val news: String, val newsAdd: String, val newsEmpty: String, val newsTitle: String,
    val newsBody: String, val pinned: String, val image: String, val newsDeleteQ: (String) -> String, val pinnedTag: String,
    val reviews: String, val reviewsEmpty: String, val reply: String,
    val yourReply: String, val replyEdit: String, val replyDelete: String,
    val avg: (String, Int) -> String, val bold: String, val italic: String,
    val list: String, val link: String, val preview: String, val htmlHint: String,
)
