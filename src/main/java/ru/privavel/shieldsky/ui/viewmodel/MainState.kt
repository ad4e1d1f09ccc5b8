/*
 * Signal stages with no data: before sending, requested, server responded, or server error.
 */
package ru.privavel.shieldsky.ui.viewmodel

sealed interface MainState {
    object BeforeSendSignal : MainState
    object RequestServerSignal : MainState
    object ServerRespondSignal : MainState
    object ErrorServerRespondSignal : MainState
}
