/*
 * Declares a fixed set of four button kinds, Primary through Soft.
 */
package uz.cstop.panel.ui

enum class BtnKind { Primary, Secondary, Danger, Soft }
