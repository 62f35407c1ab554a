/*
 * Names five tabs as fixed constants, ordered from OVERVIEW to MORE.
 */
package uz.cstop.panel.ui

enum class STab { OVERVIEW, CONSOLE, SHIELD, JOURNAL, MORE }
