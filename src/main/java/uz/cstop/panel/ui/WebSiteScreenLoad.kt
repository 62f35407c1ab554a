/*
 * Suspends through vm.load, then vm.pollWhileBusy, in that order.
 */
package uz.cstop.panel.ui

suspend fun loadWebSiteScreen(vm: WebSiteVM) { vm.load(); vm.pollWhileBusy() }
