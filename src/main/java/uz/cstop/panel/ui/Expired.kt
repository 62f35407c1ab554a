package uz.cstop.panel.ui

/** Sessiya bitdi. */
class Expired : Exception()
