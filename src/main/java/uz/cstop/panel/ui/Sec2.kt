/*
 * Holds one complete set of interface text for the panel's screens: files, trash, history, the
 * config editor, schedules, finance, addresses, HLTV, access sharing and the AI chat. Fixed
 * wording sits in String properties. Wording that must include a runtime value is a function that
 * takes that value and returns the finished text, so each text set decides where the value goes
 * and how it is worded. Nothing is computed here; the class only carries what its constructor
 * receives.
 */
package uz.cstop.panel.ui

/**
 * No parameter has a default, so every construction must pass all of them, and adding a property
 * breaks each existing constructor call until it supplies the new value. Because this is a data
 * class, copy can build a variant that replaces only a few entries. Equality compares the function
 * properties by reference, so two instances built from separate but identical lambdas are unequal.
 * Multi-argument entries fix the order of their values at the call site: limit takes two Ints, and
 * buyPortConfirm takes an Int followed by a String. daysShort is a plain list, so callers decide
 * how they index it.
 */
data class Sec2(

    // Files
    val root: String,
    val up: String,
    val upload: String,
    val newFolder: String,
    val rename: String,
    val delete: String,
    val deleteConfirm: (String) -> String,
    val folderName: String,
    val newName: String,
    val save: String,
    val saved: String,
    val readOnly: String,
    val exists: (String) -> String,
    val replace: String,
    val badExt: String,
    val tooBig: String,
    val uploading: (Int) -> String,
    val uploaded: String,
    val emptyDir: String,
    val encNote: (String) -> String,
    val unsaved: String,
    val discard: String,

    // Trash
    val trash: String,
    val trashEmpty: String,
    val trashRestore: String,
    val trashClear: String,
    val trashClearQ: String,
    val restored: String,

    // History
    val history: String,
    val historyEmpty: String,
    val historyUse: String,
    val historyHint: String,
    val restoreNeedStop: String,
    val cp1251Warn: String,
    val trashBusy: String,
    val trashDays: String,

    // ConfigEditor
    val cfgGroups: String,
    val cfgOther: String,
    val cfgSave: (Int) -> String,
    val cfgSaved: String,
    val cfgReWarn: String,
    val cfgEditFile: String,
    val cfgNoWrite: String,
    val on: String,
    val off: String,
    val notSet: String,
    val cfgSearch: String,
    val cfgChanges: (Int) -> String,
    val cfgUndo: String,

    // Schedule
    val schedNew: String,
    val schedEdit: String,
    val kind: (String) -> String,
    val modeDaily: String,
    val modeEvery: String,
    val daysShort: List<String>,
    val everyDay: String,
    val atTime: String,
    val everyMin: String,
    val payload: String,
    val waitEmpty: String,
    val waitMax: String,
    val warnPlayers: String,
    val nextRun: String,
    val lastRun: String,
    val never: String,
    val schedDeleteConfirm: String,
    val timeBad: String,

    // Finance
    val paidUntil: String,
    val daysLeft: (Int) -> String,
    val overdue: (Int) -> String,
    val eraseAt: String,
    val archive: (Int) -> String,
    val priceMonth: String,
    val discountUntil: String,
    val discountDrops: String,
    val balance: String,
    val renew: (String) -> String,
    val renewConfirm: (String) -> String,
    val credit: String,
    val creditFor: (Int) -> String,
    val creditWhy: (String) -> String,
    val creditConfirm: (Int) -> String,
    val testPeriod: String,

    // Address
    val address: String,
    val sharedIp: String,
    val ownIp: String,
    val changePortRandom: (String) -> String,
    val changePortConfirm: (String) -> String,
    val newPort: String,
    val changePort: String,
    val myIps: String,
    val moveHere: String,
    val moveConfirm: (String) -> String,
    val ipRenew: (String) -> String,
    val ipRenewConfirm: (String, String) -> String,
    val portShop: String,
    val buy: (String) -> String,
    val buyPortConfirm: (Int, String) -> String,
    val serversOnIp: (Int) -> String,

    // HLTV
    val hltvNotSupported: String,
    val hltvOn: String,
    val hltvOff: String,
    val hltvTurnOn: (String) -> String,
    val hltvTurnOnFree: String,
    val hltvTurnOff: String,
    val hltvStaff: String,
    val hltvName: String,
    val hltvDelay: String,
    val hltvHostname: String,
    val hltvVpass: String,
    val hltvViewers: String,
    val hltvChat: String,
    val hltvPublic: String,
    val hltvNoPort: String,
    val hltvOnConfirm: (String) -> String,

    // Access
    val invite: String,
    val inviteHint: String,
    val loginField: String,
    val perms: String,
    val revoke: String,
    val revokeConfirm: (String) -> String,
    val limit: (Int, Int) -> String,
    val since: String,
    val permName: (String) -> String,
    val permGroup: (String) -> String,
    val inviteSent: String,

    // Ask-AI
    val aiAsk: String,
    val aiNewChat: String,
    val aiChats: String,
    val aiThinking: String,
    val aiLeft: (Int) -> String,
    val aiUnlimited: String,
    val aiWallet: (String) -> String,
    val aiTopup: String,
    val aiTopupConfirm: (String) -> String,
    val aiSum: String,
    val aiMin: (String) -> String,
    val aiCancel: String,
    val aiUndo: (String) -> String,
    val aiConfirmYes: String,
    val aiConfirmNo: String,
    val aiChoose: String,
    val aiCharged: (String) -> String,
    val aiEmpty: String,
    val aiFailed: String,
)
