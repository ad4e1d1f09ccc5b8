/*
 * Startup states: Loading, Success, or Error holding a message string.
 */
package ru.privavel.shieldsky.ui.viewmodel

 sealed interface InitState {
    object Loading : InitState
    object Success : InitState
    data class Error(val errorMessage: String) : InitState
}
