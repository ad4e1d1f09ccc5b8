/*
 * Two-valued state, DisconnectLocation or ConnectLocation, with no attached data.
 */
package ru.privavel.shieldsky.ui.viewmodel

sealed interface InfoStateLc {
    object DisconnectLocation: InfoStateLc
    object ConnectLocation: InfoStateLc
}
