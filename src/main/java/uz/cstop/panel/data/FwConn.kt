/*
 * Immutable record of one connection entry, not marked serializable.
 */
package uz.cstop.panel.data

/**
 * Only ip may be null.
 */
data class FwConn(val time: String, val nick: String, val steam: String, val ip: String?, val left: Boolean)
