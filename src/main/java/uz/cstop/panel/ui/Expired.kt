package uz.cstop.panel.ui

/** Sessiya bitdi. */
private class Expired : Exception()
