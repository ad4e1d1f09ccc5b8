/*
 * Two-valued state, DisconnectInternet or ConnectInternet, with no attached data.
 */
package ru.privavel.shieldsky.ui.viewmodel

sealed interface InfoStateIn {
    object DisconnectInternet: InfoStateIn
    object ConnectInternet: InfoStateIn
}
