/*
 * Groups a path with two strings named original and enc.
 */
package uz.cstop.panel.ui

data class OpenFile(val path: String, val original: String, val enc: String)
