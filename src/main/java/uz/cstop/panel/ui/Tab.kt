package uz.cstop.panel.ui

/**
 * Top-level tabs. Declaration order sets each entry's ordinal.
 */
enum class Tab { HOME, SERVERS, ORDER, BALANCE, PROFILE }
